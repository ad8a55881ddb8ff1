package kd.bos.olapServer.common

import kd.bos.olapServer.tools.Res

interface IContinueToken {
    fun canContinue(): Boolean
}

interface ICancellable {
    fun cancel(ex: Exception)
}

object CancellableToken {
    private val alwaysContinue = object : IContinueToken {
        override fun canContinue() = true
    }

    /**
     * The nearest token on this thread's OlapContext, else one that always continues.
     */
    val continueToken: IContinueToken
        get() = OlapContext.tryGetContext(IContinueToken::class.java) ?: alwaysContinue

    /**
     * Runs action under a fresh token that also follows the enclosing one. On a failure or a
     * cancel, cancelAction runs and the error is thrown; otherwise completedAction runs.
     */
    fun withCancellable(action: () -> Unit, cancelAction: () -> Unit, completedAction: () -> Unit) {
        val token = Token(continueToken)
        OlapContext.push(token)
        try {
            action()
        } catch (ex: Throwable) {
            cancelAction()
            throw ex
        } finally {
            OlapContext.pop(token)
        }
        if (!token.canContinue()) {
            cancelAction()
            val cause = token.cause
            throw if (cause != null) Res.getRuntimeException(Res.CancelCommadException_1, cause)
            else Res.getRuntimeException(Res.CancelCommadException_1)
        }
        completedAction()
    }

    private class Token(private val outer: IContinueToken) : IContinueToken, ICancellable {
        @Volatile
        var cause: Exception? = null
        @Volatile
        private var cancelled = false

        override fun canContinue() = !cancelled && outer.canContinue()

        override fun cancel(ex: Exception) {
            if (!cancelled) cause = ex
            cancelled = true
        }
    }
}
