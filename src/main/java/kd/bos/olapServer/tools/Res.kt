/*
 * Supplies localized message text for the OLAP server by loading the coreException resource bundle
 * for the locale that OlapSession reports, and keeps one bundle per requested locale in a
 * concurrent cache. Most message properties are getters that go back through currentBundle on
 * every read, so the same property can come back in different languages for sessions with
 * different locales. The description values at the end are read once, when the object is first
 * initialized. The format and get...Exception helpers take pattern text plus arguments and build a
 * String or an exception object. They format with the locale of the bundle that was actually
 * loaded, and they only create exceptions, so the caller must throw them.
 */
package kd.bos.olapServer.tools

import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.concurrent.ConcurrentHashMap
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.server.OlapSession

/**
 * As a Kotlin object, Res is a singleton whose property initializers run on first access. That
 * includes the eagerly read descriptions at the bottom, so whichever session locale is active at
 * that first touch fixes those values for the life of the process.
 */
object Res {

    /** 按语种缓存的异常资源包。 */
    private val _bundles = ConcurrentHashMap<Locale, ResourceBundle>()

    /**
     * The result is cached under the requested locale, not the bundle's own locale. A bundle
     * returned for one locale may therefore report a different locale through getLocale, for
     * example when the fallback branch below was taken.
     */
    private fun getResourceBundle(locale: Locale): ResourceBundle {
        // On a ConcurrentHashMap, getOrPut stores at most one bundle per locale. Under contention
        // the loading lambda may still run more than once, and only one result is kept. Nothing in
        // this object ever removes entries, so whatever is cached for a locale, including a
        // fallback bundle, is reused for every later request with that locale.
        return _bundles.getOrPut(locale) {
            // The try sits inside the getOrPut default lambda. If it ends in an exception, no map
            // entry is created, and the next call for the same locale tries the load again.
            try {
                // ResourceBundle.getBundle searches the candidate locales, then the default
                // locale, then the base bundle before giving up. The bundle it returns can belong
                // to a less specific locale than the one requested, and that is what gets cached.
                ResourceBundle.getBundle("coreException", locale)
            } catch (e: MissingResourceException) {
                // 找不到对应语种时回退到中文资源
                ResourceBundle.getBundle("coreException", Locale.CHINESE)
            } catch (ex: Exception) {
                // MissingResourceException is matched first. A failure thrown inside that first
                // handler, such as the Chinese bundle also being absent, is not caught by this
                // sibling handler and propagates as a MissingResourceException. Any other failure
                // is rethrown as a plain Exception that carries only the text of the original,
                // without it attached as a cause.
                throw Exception("获取资源发生错误:$ex")
            }
        }
    }

    /** 返回当前会话语种对应的资源包。 */
    val currentBundle: ResourceBundle
        get() = getResourceBundle(OlapSession.getCurrentLocale())

    /** 格式化字符串。 */
    fun format(format: String, vararg args: Any?): String {
        // Both the pattern and the arguments go straight to java.util.Formatter, using the loaded
        // bundle's locale for locale-sensitive conversions. For example, format("%,d rows",
        // 1234567) yields "1,234,567 rows" under an English locale. A malformed specifier, or too
        // few arguments, throws an IllegalFormatException, and surplus arguments are ignored.
        return java.lang.String.format(currentBundle.locale, format, *args)
    }

    /** 格式化字符串并返回 RuntimeException 异常。 */
    fun getRuntimeException(key: String, vararg args: Any?): RuntimeException {
        // The key parameter is used directly as the format pattern and is not looked up in the
        // bundle, so it must already hold the resolved text, for example one of the String
        // properties below. getRuntimeException("%s not found", "cube1") returns an exception
        // whose message is "cube1 not found". If formatting fails, the IllegalFormatException
        // escapes from this call instead of an exception being returned.
        return RuntimeException(java.lang.String.format(currentBundle.locale, key, *args))
    }

    /** 格式化字符串并返回 RuntimeException 异常。 */
    fun getRuntimeException(key: String, cause: java.lang.Exception, vararg args: Any?): RuntimeException {
        // The cause is typed as java.lang.Exception, so an Error cannot be chained through this
        // overload. When a cause is given, it becomes the new exception's cause, so its stack
        // trace appears under "Caused by" when printed. The message is formatted exactly as in the
        // overload above.
        return RuntimeException(java.lang.String.format(currentBundle.locale, key, *args), cause)
    }

    /** 格式化字符串并返回 IndexOutOfBoundsException 异常。 */
    fun getIndexOutOfBoundsException(key: String, vararg args: Any?): IndexOutOfBoundsException {
        // The message is built the same way as for getRuntimeException. Only the returned type
        // differs, which decides which catch clauses of the eventual throw will match it.
        return IndexOutOfBoundsException(java.lang.String.format(currentBundle.locale, key, *args))
    }

    /** 格式化字符串并返回 IllegalArgumentException 异常。 */
    fun getIllegalArgumentException(key: String, vararg args: Any?): IllegalArgumentException {
        // The message is formatted under the current bundle's locale before construction. The
        // resulting IllegalArgumentException therefore carries final text, and no key remains to
        // be resolved later.
        return IllegalArgumentException(java.lang.String.format(currentBundle.locale, key, *args))
    }

    /** 格式化字符串并返回 NotSupportedException 异常。 */
    fun getNotSupportedException(key: String, vararg args: Any?): NotSupportedException {
        // NotSupportedException is built through its single-String constructor from the common
        // package. The formatting step matches the other helpers, so a bad pattern fails here with
        // an IllegalFormatException.
        return NotSupportedException(java.lang.String.format(currentBundle.locale, key, *args))
    }

    /** 格式化字符串并返回 NullPointerException 异常。 */
    fun getNullPointerException(key: String, vararg args: Any?): NullPointerException {
        // The NullPointerException is created explicitly with the formatted text as its message.
        // The helper itself never dereferences the arguments, so null arguments simply format as
        // "null" under %s.
        return NullPointerException(java.lang.String.format(currentBundle.locale, key, *args))
    }

    /** 格式化字符串并返回 ArrayIndexOutOfBoundsException 异常。 */
    fun getArrayIndexOutOfBoundsException(key: String, vararg args: Any?): ArrayIndexOutOfBoundsException {
        // ArrayIndexOutOfBoundsException is a subclass of IndexOutOfBoundsException. A catch
        // clause written for the exception from getIndexOutOfBoundsException also catches the one
        // built here.
        return ArrayIndexOutOfBoundsException(java.lang.String.format(currentBundle.locale, key, *args))
    }

    /**
     * Each read calls currentBundle, which queries the session locale and hits the cache, then
     * calls getString. No text is stored in the property, so a change of session locale takes
     * effect on the very next read. A key absent from the bundle and all of its parents throws
     * MissingResourceException at the point of the read, not at startup.
     */
    val AbstractAggUnitDependencyContainer_1: String get() = currentBundle.getString("AbstractAggUnitDependencyContainer_1")
    val AbstractByteBufferException_1: String get() = currentBundle.getString("AbstractByteBufferException_1")
    val AbstractByteBufferException_2: String get() = currentBundle.getString("AbstractByteBufferException_2")
    val AbstractByteBufferException_3: String get() = currentBundle.getString("AbstractByteBufferException_3")
    val AbstractMetadataException_1: String get() = currentBundle.getString("AbstractMetadataException_1")
    val AbstractMetadataException_2: String get() = currentBundle.getString("AbstractMetadataException_2")
    val AbstractMetadataException_3: String get() = currentBundle.getString("AbstractMetadataException_3")
    val AbstractMutableListBooleanException_1: String get() = currentBundle.getString("AbstractMutableListBooleanException_1")
    val AggComputingUnitException_1: String get() = currentBundle.getString("AggComputingUnitException_1")
    val AggFactorMetadataCommandException_1: String get() = currentBundle.getString("AggFactorMetadataCommandException_1")
    val AggFactorMetadataCommandException_2: String get() = currentBundle.getString("AggFactorMetadataCommandException_2")
    val AggFactorMetadataCommandException_3: String get() = currentBundle.getString("AggFactorMetadataCommandException_3")
    val AggFactorMetadataCommandException_4: String get() = currentBundle.getString("AggFactorMetadataCommandException_4")
    val AggFactorMetadataCommandException_5: String get() = currentBundle.getString("AggFactorMetadataCommandException_5")
    val AggFactorMetadataCommandException_6: String get() = currentBundle.getString("AggFactorMetadataCommandException_6")
    val AggFactorMetadataCommandException_7: String get() = currentBundle.getString("AggFactorMetadataCommandException_7")
    val AggFactorMetadataCommandException_8: String get() = currentBundle.getString("AggFactorMetadataCommandException_8")
    val AggFactorMetadataCommandException_9: String get() = currentBundle.getString("AggFactorMetadataCommandException_9")
    val AggFactorMetadataCommandException_10: String get() = currentBundle.getString("AggFactorMetadataCommandException_10")
    val AggOperatorsException_1: String get() = currentBundle.getString("AggOperatorsException_1")
    val AggShieldRuleBlackListBuilderException_1: String get() = currentBundle.getString("AggShieldRuleBlackListBuilderException_1")
    val AggShieldRuleException_1: String get() = currentBundle.getString("AggShieldRuleException_1")
    val AggShieldRuleDataPartitionMetadataItemException_1: String get() = currentBundle.getString("AggShieldRuleDataPartitionMetadataItemException_1")
    val AggShieldRuleDataPartitionMetadataItemException_2: String get() = currentBundle.getString("AggShieldRuleDataPartitionMetadataItemException_2")
    val AggShieldRuleDataPartitionMetadataItemException_3: String get() = currentBundle.getString("AggShieldRuleDataPartitionMetadataItemException_3")
    val AggShieldRuleDataPartitionMetadataItemException_4: String get() = currentBundle.getString("AggShieldRuleDataPartitionMetadataItemException_4")
    val AggShieldRuleMetadataCommandException_1: String get() = currentBundle.getString("AggShieldRuleMetadataCommandException_1")
    val AggShieldRuleMetadataCommandException_2: String get() = currentBundle.getString("AggShieldRuleMetadataCommandException_2")
    val AggShieldRuleMetadataCommandException_3: String get() = currentBundle.getString("AggShieldRuleMetadataCommandException_3")
    val AggShieldRuleMetadataCommandException_4: String get() = currentBundle.getString("AggShieldRuleMetadataCommandException_4")
    val AggShieldRuleMetadataCommandException_5: String get() = currentBundle.getString("AggShieldRuleMetadataCommandException_5")
    val AggShieldRuleMetadataCommandException_6: String get() = currentBundle.getString("AggShieldRuleMetadataCommandException_6")
    val AggShieldRuleMetadataCommandException_7: String get() = currentBundle.getString("AggShieldRuleMetadataCommandException_7")
    val ArrayJsonReaderException_1: String get() = currentBundle.getString("ArrayJsonReaderException_1")
    val ArrayJsonReaderException_2: String get() = currentBundle.getString("ArrayJsonReaderException_2")
    val ArrayJsonReaderException_3: String get() = currentBundle.getString("ArrayJsonReaderException_3")
    val ArrayJsonReaderException_4: String get() = currentBundle.getString("ArrayJsonReaderException_4")
    val ArrayJsonReaderException_5: String get() = currentBundle.getString("ArrayJsonReaderException_5")
    val ArrayJsonReaderException_6: String get() = currentBundle.getString("ArrayJsonReaderException_6")
    val ArrayJsonReaderException_7: String get() = currentBundle.getString("ArrayJsonReaderException_7")
    val ArrayJsonReaderException_8: String get() = currentBundle.getString("ArrayJsonReaderException_8")
    val ArrayJsonReaderException_9: String get() = currentBundle.getString("ArrayJsonReaderException_9")
    val AxisException_1: String get() = currentBundle.getString("AxisException_1")
    val BaseStackException_1: String get() = currentBundle.getString("BaseStackException_1")
    /**
     * The Kotlin property name and the key string are independent. Renaming the property leaves
     * the lookup unchanged, while editing the string changes which properties entry is read, so
     * the string must match the bundle entry character for character.
     */
    val BackupUtilExcetion_1: String get() = currentBundle.getString("BackupUtilExcetion_1")
    val BackupUtilExcetion_2: String get() = currentBundle.getString("BackupUtilExcetion_2")
    val BackupUtilExcetion_3: String get() = currentBundle.getString("BackupUtilExcetion_3")
    val BackupUtilExcetion_4: String get() = currentBundle.getString("BackupUtilExcetion_4")
    val BackupUtilExcetion_5: String get() = currentBundle.getString("BackupUtilExcetion_5")
    val CancelCommadException_1: String get() = currentBundle.getString("CancelCommadException_1")
    val CellSetException_1: String get() = currentBundle.getString("CellSetException_1")
    val CheckScopeAndExpress_1: String get() = currentBundle.getString("CheckScopeAndExpress_1")
    val CheckScopeAndExpress_2: String get() = currentBundle.getString("CheckScopeAndExpress_2")
    val CommonException_1: String get() = currentBundle.getString("CommonException_1")
    val CommonException_2: String get() = currentBundle.getString("CommonException_2")
    val CommonException_3: String get() = currentBundle.getString("CommonException_3")
    val CommonException_4: String get() = currentBundle.getString("CommonException_4")
    val CommonException_5: String get() = currentBundle.getString("CommonException_5")
    val CommonException_6: String get() = currentBundle.getString("CommonException_6")
    val CommonException_7: String get() = currentBundle.getString("CommonException_7")
    val CommonException_8: String get() = currentBundle.getString("CommonException_8")
    val CommonException_9: String get() = currentBundle.getString("CommonException_9")
    val CommonException_10: String get() = currentBundle.getString("CommonException_10")
    val ComputingCommandExecutorException_1: String get() = currentBundle.getString("ComputingCommandExecutorException_1")
    val ComputingCommandExecutorException_2: String get() = currentBundle.getString("ComputingCommandExecutorException_2")
    val ComputingLevelException_1: String get() = currentBundle.getString("ComputingLevelException_1")
    val ComputingLevelException_2: String get() = currentBundle.getString("ComputingLevelException_2")
    val ComputingLevelException_3: String get() = currentBundle.getString("ComputingLevelException_3")
    val ComputingLevelException_4: String get() = currentBundle.getString("ComputingLevelException_4")
    val ComputingScopeException_1: String get() = currentBundle.getString("ComputingScopeException_1")
    val ComputingTargetKeyBuilderException_1: String get() = currentBundle.getString("ComputingTargetKeyBuilderException_1")
    val ComputingTaskBuilderException_1: String get() = currentBundle.getString("ComputingTaskBuilderException_1")
    val ComputingTaskBuilderException_2: String get() = currentBundle.getString("ComputingTaskBuilderException_2")
    val ComputingTaskException_1: String get() = currentBundle.getString("ComputingTaskException_1")
    val ComputingTaskException_2: String get() = currentBundle.getString("ComputingTaskException_2")
    val ComputingTaskException_3: String get() = currentBundle.getString("ComputingTaskException_3")
    val ComputingContextException_1: String get() = currentBundle.getString("ComputingContextException_1")
    val ControlConfigException_1: String get() = currentBundle.getString("ControlConfigException_1")
    val CollectFactorTask_1: String get() = currentBundle.getString("CollectFactorTask_1")
    /**
     * Like every getter in this block, this one has no backing field. Adding more keys here adds
     * no per-object state and no startup cost; each key is checked only when it is first read.
     */
    val CubeException_1: String get() = currentBundle.getString("CubeException_1")
    val CubeMetadataCommandException_1: String get() = currentBundle.getString("CubeMetadataCommandException_1")
    val CubeMetadataCommandException_2: String get() = currentBundle.getString("CubeMetadataCommandException_2")
    val CubeRecoveryException_1: String get() = currentBundle.getString("CubeRecoveryException_1")
    val CubeRecoveryException_2: String get() = currentBundle.getString("CubeRecoveryException_2")
    val CubeRecoveryException_3: String get() = currentBundle.getString("CubeRecoveryException_3")
    val CubeRecoveryException_4: String get() = currentBundle.getString("CubeRecoveryException_4")
    val CubeRecoveryException_5: String get() = currentBundle.getString("CubeRecoveryException_5")
    val CubeRecoveryException_6: String get() = currentBundle.getString("CubeRecoveryException_6")
    val CubeStorageBasicException_1: String get() = currentBundle.getString("CubeStorageBasicException_1")
    val CubeStorageBasicException_2: String get() = currentBundle.getString("CubeStorageBasicException_2")
    val CubeWorkspaceRebuilderException_1: String get() = currentBundle.getString("CubeWorkspaceRebuilderException_1")
    val DimensionFilterItemException_1: String get() = currentBundle.getString("DimensionFilterItemException_1")
    val DimensionFilterItemException_2: String get() = currentBundle.getString("DimensionFilterItemException_2")
    val DimensionFilterItemException_3: String get() = currentBundle.getString("DimensionFilterItemException_3")
    val DimensionMetadataCommandException_1: String get() = currentBundle.getString("DimensionMetadataCommandException_1")
    val DimensionMetadataCommandException_2: String get() = currentBundle.getString("DimensionMetadataCommandException_2")
    val DimensionMetadataCommandException_3: String get() = currentBundle.getString("DimensionMetadataCommandException_3")
    val DistinctQueryReaderException_1: String get() = currentBundle.getString("DistinctQueryReaderException_1")
    val DynamicSizeRangeCollectionTException_1: String get() = currentBundle.getString("DynamicSizeRangeCollectionTException_1")
    val ExpressionMetadataContainerException_1: String get() = currentBundle.getString("ExpressionMetadataContainerException_1")
    val ExpressionMetadataContainerException_2: String get() = currentBundle.getString("ExpressionMetadataContainerException_2")
    val ExpressionParserException_1: String get() = currentBundle.getString("ExpressionParserException_1")
    val ExpressionParserException_2: String get() = currentBundle.getString("ExpressionParserException_2")
    val ExpressionParserException_3: String get() = currentBundle.getString("ExpressionParserException_3")
    val ExpressionParserException_4: String get() = currentBundle.getString("ExpressionParserException_4")
    val ExpressionParserException_5: String get() = currentBundle.getString("ExpressionParserException_5")
    val FelObjectBindingException_1: String get() = currentBundle.getString("FelObjectBindingException_1")
    val FileFormatCheckerException_1: String get() = currentBundle.getString("FileFormatCheckerException_1")
    val FileToolsException_1: String get() = currentBundle.getString("FileToolsException_1")
    val FileToolsException_2: String get() = currentBundle.getString("FileToolsException_2")
    val FileToolsException_3: String get() = currentBundle.getString("FileToolsException_3")
    val FixedNumberMapSelectorException_1: String get() = currentBundle.getString("FixedNumberMapSelectorException_1")
    val FuntionManagerException_1: String get() = currentBundle.getString("FuntionManagerException_1")
    val FuntionManagerException_2: String get() = currentBundle.getString("FuntionManagerException_2")
    val InputRowListException_1: String get() = currentBundle.getString("InputRowListException_1")
    val InputRowListException_2: String get() = currentBundle.getString("InputRowListException_2")
    val IntArrayKeyException_1: String get() = currentBundle.getString("IntArrayKeyException_1")
    val MappedFileException_1: String get() = currentBundle.getString("MappedFileException_1")
    val MeasureMetadataCommandException_1: String get() = currentBundle.getString("MeasureMetadataCommandException_1")
    val MeasureMetadataCommandException_2: String get() = currentBundle.getString("MeasureMetadataCommandException_2")
    val MeasureMetadataCommandException_3: String get() = currentBundle.getString("MeasureMetadataCommandException_3")
    val MeasureMetadataCommandException_4: String get() = currentBundle.getString("MeasureMetadataCommandException_4")
    val MeasureValuesListException_1: String get() = currentBundle.getString("MeasureValuesListException_1")
    val MemberCollectionException_1: String get() = currentBundle.getString("MemberCollectionException_1")
    val MemberCollectionException_2: String get() = currentBundle.getString("MemberCollectionException_2")
    val MemberMetadataCommandException_1: String get() = currentBundle.getString("MemberMetadataCommandException_1")
    val MemberMetadataCommandException_2: String get() = currentBundle.getString("MemberMetadataCommandException_2")
    val MemberMetadataCommandException_3: String get() = currentBundle.getString("MemberMetadataCommandException_3")
    val MemberMetadataCommandException_4: String get() = currentBundle.getString("MemberMetadataCommandException_4")
    val MemberMetadataCommandException_5: String get() = currentBundle.getString("MemberMetadataCommandException_5")
    val MemberMetadataCommandException_6: String get() = currentBundle.getString("MemberMetadataCommandException_6")
    val MemberMetadataCommandException_7: String get() = currentBundle.getString("MemberMetadataCommandException_7")
    val MemberMetadataCommandException_8: String get() = currentBundle.getString("MemberMetadataCommandException_8")
    val MemberMetadataCommandException_9: String get() = currentBundle.getString("MemberMetadataCommandException_9")
    val MemberMetadataCommandException_10: String get() = currentBundle.getString("MemberMetadataCommandException_10")
    val MembersKeyException_1: String get() = currentBundle.getString("MembersKeyException_1")
    val MembersKeyException_2: String get() = currentBundle.getString("MembersKeyException_2")
    val MemberStorageTypesException_1: String get() = currentBundle.getString("MemberStorageTypesException_1")
    val MetadataBuilderCollectionException_1: String get() = currentBundle.getString("MetadataBuilderCollectionException_1")
    val MetadataBuilderCollectionException_2: String get() = currentBundle.getString("MetadataBuilderCollectionException_2")
    val MetadataCollectionException_1: String get() = currentBundle.getString("MetadataCollectionException_1")
    val MetadataCollectionException_2: String get() = currentBundle.getString("MetadataCollectionException_2")
    val MetadataCollectionException_3: String get() = currentBundle.getString("MetadataCollectionException_3")
    val MetadataCollectionException_4: String get() = currentBundle.getString("MetadataCollectionException_4")
    val MinBitmapIndexException_1: String get() = currentBundle.getString("MinBitmapIndexException_1")
    val MinDimensionKeysListException_1: String get() = currentBundle.getString("MinDimensionKeysListException_1")
    val MinDimensionKeysListException_2: String get() = currentBundle.getString("MinDimensionKeysListException_2")
    val MinDimensionKeysListException_3: String get() = currentBundle.getString("MinDimensionKeysListException_3")
    val MultiDimensionAggComputingUnitException_1: String get() = currentBundle.getString("MultiDimensionAggComputingUnitException_1")
    val MultiDimensionAggComputingUnitException_2: String get() = currentBundle.getString("MultiDimensionAggComputingUnitException_2")
    val MultiDimensionAggComputingUnitException_3: String get() = currentBundle.getString("MultiDimensionAggComputingUnitException_3")
    val MultiDimensionAggComputingUnitException_4: String get() = currentBundle.getString("MultiDimensionAggComputingUnitException_4")
    val MultiDimensionAggComputingUnitException_5: String get() = currentBundle.getString("MultiDimensionAggComputingUnitException_5")
    val MultiDimensionAggUnitException_1: String get() = currentBundle.getString("MultiDimensionAggUnitException_1")
    val MultiDimensionAggUnitException_2: String get() = currentBundle.getString("MultiDimensionAggUnitException_2")
    val MultiDimensionAggUnitException_3: String get() = currentBundle.getString("MultiDimensionAggUnitException_3")
    /**
     * The text returned here is raw bundle text. Any format placeholders it contains stay
     * unexpanded until it is passed as the pattern to format or one of the get...Exception helpers
     * together with matching arguments.
     */
    val MutableBitSetException_1: String get() = currentBundle.getString("MutableBitSetException_1")
    val MutableListWithNullException_1: String get() = currentBundle.getString("MutableListWithNullException_1")
    val MutableHeapByteException_1: String get() = currentBundle.getString("MutableHeapByteException_1")
    val MutableCanSetListCombinationException_1: String get() = currentBundle.getString("MutableCanSetListCombinationException_1")
    val NumberToElementMapException_1: String get() = currentBundle.getString("NumberToElementMapException_1")
    val OlapLockManagerException_1: String get() = currentBundle.getString("OlapLockManagerException_1")
    val OlapWorkspaceException_1: String get() = currentBundle.getString("OlapWorkspaceException_1")
    val OlapWorkspaceException_2: String get() = currentBundle.getString("OlapWorkspaceException_2")
    val OlapWorkspaceException_3: String get() = currentBundle.getString("OlapWorkspaceException_3")
    val OverrideDataException_1: String get() = currentBundle.getString("OverrideDataException_1")
    val OverrideDataException_2: String get() = currentBundle.getString("OverrideDataException_2")
    val OverrideSingleDataException_1: String get() = currentBundle.getString("OverrideSingleDataException_1")
    val OverrideDataCollectionException_1: String get() = currentBundle.getString("OverrideDataCollectionException_1")
    val PartitionMetadataCommand_1: String get() = currentBundle.getString("PartitionMetadataCommand_1")
    val PartitionMetadataCommand_2: String get() = currentBundle.getString("PartitionMetadataCommand_2")
    val Position2NumberMapException_1: String get() = currentBundle.getString("Position2NumberMapException_1")
    val PropertyBagException_1: String get() = currentBundle.getString("PropertyBagException_1")
    val QueryJsonWriterException_1: String get() = currentBundle.getString("QueryJsonWriterException_1")
    val QueryTaskBuilderException_1: String get() = currentBundle.getString("QueryTaskBuilderException_1")
    val QueryTaskBuilderException_2: String get() = currentBundle.getString("QueryTaskBuilderException_2")
    val ReadedRedoPageException_1: String get() = currentBundle.getString("ReadedRedoPageException_1")
    val RecoveryMixTransactionLogException_1: String get() = currentBundle.getString("RecoveryMixTransactionLogException_1")
    val RecoveryMixTransactionLogException_2: String get() = currentBundle.getString("RecoveryMixTransactionLogException_2")
    val RecoveryMixTransactionLogException_3: String get() = currentBundle.getString("RecoveryMixTransactionLogException_3")
    val RecoveryMixTransactionLogException_4: String get() = currentBundle.getString("RecoveryMixTransactionLogException_4")
    val RedoFileException_1: String get() = currentBundle.getString("RedoFileException_1")
    val RedoFileException_2: String get() = currentBundle.getString("RedoFileException_2")
    val RedoReceiverException_1: String get() = currentBundle.getString("RedoReceiverException_1")
    val RedoReceiverException_2: String get() = currentBundle.getString("RedoReceiverException_2")
    val RedoReceiverException_3: String get() = currentBundle.getString("RedoReceiverException_3")
    val RedoSenderException_1: String get() = currentBundle.getString("RedoSenderException_1")
    val RedoSenderException_2: String get() = currentBundle.getString("RedoSenderException_2")
    val RedoSenderException_3: String get() = currentBundle.getString("RedoSenderException_3")
    val RedoSenderException_4: String get() = currentBundle.getString("RedoSenderException_4")
    val RedoTypeException_1: String get() = currentBundle.getString("RedoTypeException_1")
    val ReplicationManagerException_1: String get() = currentBundle.getString("ReplicationManagerException_1")
    val ReplicationManagerException_2: String get() = currentBundle.getString("ReplicationManagerException_2")
    val ReplicationManagerException_3: String get() = currentBundle.getString("ReplicationManagerException_3")
    val ReplicationManagerException_4: String get() = currentBundle.getString("ReplicationManagerException_4")
    val ReplicationMasterException_1: String get() = currentBundle.getString("ReplicationMasterException_1")
    val ReplicationMasterException_2: String get() = currentBundle.getString("ReplicationMasterException_2")
    val ReplicationSlaveException_1: String get() = currentBundle.getString("ReplicationSlaveException_1")
    /**
     * The numeric suffix is only part of the key string. getString matches the whole string, so
     * nothing relates this entry to other entries with the same prefix.
     */
    val ReplayCoordinatorException_2: String get() = currentBundle.getString("ReplayCoordinatorException_2")
    val ReplayCoordinatorException_3: String get() = currentBundle.getString("ReplayCoordinatorException_3")
    val RoaringLongBitSetException_1: String get() = currentBundle.getString("RoaringLongBitSetException_1")
    val RunLengthMutableListIntException_1: String get() = currentBundle.getString("RunLengthMutableListIntException_1")
    val SaveCommandExecutorException_1: String get() = currentBundle.getString("SaveCommandExecutorException_1")
    val SaveCommandExecutorException_2: String get() = currentBundle.getString("SaveCommandExecutorException_2")
    val SaveCommandExecutorException_3: String get() = currentBundle.getString("SaveCommandExecutorException_3")
    val SaveCommandExecutorException_4: String get() = currentBundle.getString("SaveCommandExecutorException_4")
    val SaveCommandExecutorException_5: String get() = currentBundle.getString("SaveCommandExecutorException_5")
    val SaveCommandExecutorException_6: String get() = currentBundle.getString("SaveCommandExecutorException_6")
    val SaveCommandExecutorException_7: String get() = currentBundle.getString("SaveCommandExecutorException_7")
    val SaveCommandInfoException_1: String get() = currentBundle.getString("SaveCommandInfoException_1")
    val SeqLogSettingException_1: String get() = currentBundle.getString("SeqLogSettingException_1")
    val SeqLogSettingException_2: String get() = currentBundle.getString("SeqLogSettingException_2")
    val SeqLogSettingException_3: String get() = currentBundle.getString("SeqLogSettingException_3")
    val ScriptBuiltException_2: String get() = currentBundle.getString("ScriptBuiltException_2")
    val ScriptBuiltException_3: String get() = currentBundle.getString("ScriptBuiltException_3")
    val ScriptBuiltinException_1: String get() = currentBundle.getString("ScriptBuiltinException_1")
    val SignalTypeException_1: String get() = currentBundle.getString("SignalTypeException_1")
    val StatusAccessStrategyException_1: String get() = currentBundle.getString("StatusAccessStrategyException_1")
    val StringValidatorException_1: String get() = currentBundle.getString("StringValidatorException_1")
    val StringValidatorException_2: String get() = currentBundle.getString("StringValidatorException_2")
    val StringValidatorException_3: String get() = currentBundle.getString("StringValidatorException_3")
    val StringValidatorException_4: String get() = currentBundle.getString("StringValidatorException_4")
    val StringValidatorException_5: String get() = currentBundle.getString("StringValidatorException_5")
    val StringValidatorException_6: String get() = currentBundle.getString("StringValidatorException_6")
    val StringValidatorException_7: String get() = currentBundle.getString("StringValidatorException_7")
    val TransactionManagerException_1: String get() = currentBundle.getString("TransactionManagerException_1")
    val TransactionManagerException_2: String get() = currentBundle.getString("TransactionManagerException_2")
    val UnitDependencyMapperContainerException_1: String get() = currentBundle.getString("UnitDependencyMapperContainerException_1")
    val UnitDependencyMapperContainerException_2: String get() = currentBundle.getString("UnitDependencyMapperContainerException_2")
    val UnitDependencyMapperContainerException_3: String get() = currentBundle.getString("UnitDependencyMapperContainerException_3")
    val UnitDependencyMapperContainerException_4: String get() = currentBundle.getString("UnitDependencyMapperContainerException_4")
    val UnitDependencyMapperContainerException_5: String get() = currentBundle.getString("UnitDependencyMapperContainerException_5")
    /**
     * These keys have no numeric suffix, but they are read the same way: the key string is exactly
     * the text written in the getString call.
     */
    val UnsupportedCommandInfoException: String get() = currentBundle.getString("UnsupportedCommandInfoException")
    val UnsupportedDataTypeException: String get() = currentBundle.getString("UnsupportedDataTypeException")
    val ValuePairException_1: String get() = currentBundle.getString("ValuePairException_1")
    val VersionException_1: String get() = currentBundle.getString("VersionException_1")
    val ZipIntSerializerException_1: String get() = currentBundle.getString("ZipIntSerializerException_1")
    val PartitionFunctionExecutorException_1: String get() = currentBundle.getString("PartitionFunctionExecutorException_1")
    val FactorFunctionExecutorException_1: String get() = currentBundle.getString("FactorFunctionExecutorException_1")
    val FactorFunctionExecutorException_2: String get() = currentBundle.getString("FactorFunctionExecutorException_2")
    /**
     * The benchmark task names go through the same per-read lookup as the error messages. Two
     * sessions with different locales can see different names for the same task at the same
     * moment.
     */
    val CubeBenchmarkTaskName: String get() = currentBundle.getString("CubeBenchmarkTaskName")
    val QueryBenchmarkTaskName: String get() = currentBundle.getString("QueryBenchmarkTaskName")
    val ComputingBenchmarkTaskName: String get() = currentBundle.getString("ComputingBenchmarkTaskName")
    /**
     * A getter split onto its own line behaves exactly like the one-line form above. It is still
     * computed on every access and still has no backing field.
     */
    val MultiCPUBenchmarkTaskName: String
        get() = currentBundle.getString("MultiCPUBenchmarkTaskName")
    val MultiMemoryBenchmarkTaskNmae: String
        get() = currentBundle.getString("MultiMemoryBenchmarkTaskNmae")
    val MultiIOBenchmarkTaskName: String
        get() = currentBundle.getString("MultiIOBenchmarkTaskName")
    /**
     * Like the others, this property is computed per access. If the key is missing, the
     * MissingResourceException surfaces wherever the text is first needed, which may be inside an
     * error-handling path.
     */
    val NotEnoughDiskSpace: String
        get() = currentBundle.getString("NotEnoughDiskSpace")
    val XObjectException_1 : String
        get() = currentBundle.getString("XObjectException_1")
    val XObjectException_2 : String
        get() = currentBundle.getString("XObjectException_2")
    val XObjectException_3 : String
        get() = currentBundle.getString("XObjectException_3")
    val XObjectSessionException_1 : String
        get() = currentBundle.getString("XObjectSessionException_1")
    val XObjectStorageException_1 : String
        get() = currentBundle.getString("XObjectStorageException_1")
    val WritedRedoFileException_1 : String
        get() = currentBundle.getString("WritedRedoFileException_1")
    /**
     * The getters can sit anywhere in the object, because each resolves only when read. This is
     * why the position of this key, apart from its siblings, has no effect, unlike the stored
     * values below.
     */
    val SaveCommandExecutorException_8 : String
        get() = currentBundle.getString("SaveCommandExecutorException_8")

    // 以下描述文本在对象初始化时按当时的语种读取一次
    val AggShieldRuleFunctionExecutorDescription: String = currentBundle.getString("AggShieldRuleFunctionExecutorDescription")
    /**
     * These stored values are initialized in declaration order. They rely on _bundles already
     * being assigned, which holds because it is declared above them; placed earlier, getOrPut
     * would run on an unassigned map. A missing key here makes object initialization fail with
     * ExceptionInInitializerError, and every later use of Res then fails with
     * NoClassDefFoundError.
     */
    val CubeCountFunctionExecutorDescription: String = currentBundle.getString("CubeCountFunctionExecutorDescription")
    val CubeStructureFunctionExecutorDescription: String = currentBundle.getString("CubeStructureFunctionExecutorDescription")
    val DBStructureFunctionExecutorDescription: String = currentBundle.getString("DBStructureFunctionExecutorDescription")
    val HealthReportFunctionExecutorDescription: String = currentBundle.getString("HealthReportFunctionExecutorDescription")
    val MetadataNamesFunctionExecutorDescription: String = currentBundle.getString("MetadataNamesFunctionExecutorDescription")
    /**
     * Parameter texts are stored in the same way as the descriptions. They keep the language of
     * the first-touch session even when another session with a different locale reads them later.
     */
    val MetadataNamesFunctionExecutorParam_1: String = currentBundle.getString("MetadataNamesFunctionExecutorParam_1")
    val MetadataNamesFunctionExecutorParam_2: String = currentBundle.getString("MetadataNamesFunctionExecutorParam_2")
    val PartitionFunctionExecutorDescription: String = currentBundle.getString("PartitionFunctionExecutorDescription")
    val PropertyFunctionExecutorDescription: String = currentBundle.getString("PropertyFunctionExecutorDescription")
    val PropertyFunctionExecutorParam_1: String = currentBundle.getString("PropertyFunctionExecutorParam_1")
    val FactorFunctionExecutorDescription: String = currentBundle.getString("FactorFunctionExecutorDescription")
    val FactorFunctionExecutorParam_1: String = currentBundle.getString("FactorFunctionExecutorParam_1")
    val DynamicInfoFunctionExecutorDescription: String = currentBundle.getString("DynamicInfoFunctionExecutorDescription")
    /**
     * Although this is an exception message, it is stored at initialization, unlike the
     * getter-based messages above. It does not follow later locale changes, and it is resolved
     * even if it is never used.
     */
    val MetadataXFileDatabaseException_1: String = currentBundle.getString("MetadataXFileDatabaseException_1")
    /**
     * This key is read with the string exactly as written, underscore included. A properties entry
     * named differently would fail the object's initialization as described above.
     */
    val ThreadTracesFunctionExecutor_Description: String = currentBundle.getString("ThreadTracesFunctionExecutor_Description")
}
