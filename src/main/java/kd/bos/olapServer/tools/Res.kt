package kd.bos.olapServer.tools

import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.concurrent.ConcurrentHashMap
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.server.OlapSession

/**
 * Messages are looked up per call against the current session's locale. Members declared with a
 * getter follow each caller's locale; the description members at the end are read once, when the
 * object is first initialized.
 */
object Res {

    /** 按语种缓存的异常资源包。 */
    private val _bundles = ConcurrentHashMap<Locale, ResourceBundle>()

    private fun getResourceBundle(locale: Locale): ResourceBundle {
        // Kotlin's ConcurrentMap.getOrPut never overwrites a stored entry, but under contention
        // the block may run more than once. Only the first stored bundle is returned. A failed
        // lookup stores nothing, so the next call for that locale tries again.
        return _bundles.getOrPut(locale) {
            try {
                // A MissingResourceException from here means no bundle named coreException could
                // be found for this locale. The Chinese bundle is then cached under the requested
                // locale, so later calls for it skip the failed lookup.
                ResourceBundle.getBundle("coreException", locale)
            } catch (e: MissingResourceException) {
                // 找不到对应语种时回退到中文资源
                ResourceBundle.getBundle("coreException", Locale.CHINESE)
            } catch (ex: Exception) {
                // Only ex's text survives in the message; ex is not attached as the cause. An
                // exception thrown inside the Chinese fallback above is not caught by this clause
                // and leaves unwrapped.
                throw Exception("获取资源发生错误:$ex")
            }
        }
    }

    /** 返回当前会话语种对应的资源包。 */
    val currentBundle: ResourceBundle
        get() = getResourceBundle(OlapSession.getCurrentLocale())

    /** 格式化字符串。 */
    fun format(format: String, vararg args: Any?): String {
        // The locale is the bundle's own, not the session's, so number and date formatting follows
        // whatever bundle was actually loaded, including the Chinese fallback. The format argument
        // is used as the pattern directly, not looked up as a key. Surplus args are ignored;
        // missing ones throw an IllegalFormatException from String.format.
        return java.lang.String.format(currentBundle.locale, format, *args)
    }

    /** 格式化字符串并返回 RuntimeException 异常。 */
    fun getRuntimeException(key: String, vararg args: Any?): RuntimeException {
        // Despite its name, key is used as the format pattern itself and is never looked up in the
        // bundle. Callers pass already-resolved text, such as one of the properties below, plus
        // its arguments.
        return RuntimeException(java.lang.String.format(currentBundle.locale, key, *args))
    }

    /** 格式化字符串并返回 RuntimeException 异常。 */
    fun getRuntimeException(key: String, cause: java.lang.Exception, vararg args: Any?): RuntimeException {
        // The cause parameter comes before the vararg arguments, so it must be passed in that
        // position to reach this overload. It takes java.lang.Exception, so an Error cannot be
        // attached as the cause here.
        return RuntimeException(java.lang.String.format(currentBundle.locale, key, *args), cause)
    }

    /** 格式化字符串并返回 IndexOutOfBoundsException 异常。 */
    fun getIndexOutOfBoundsException(key: String, vararg args: Any?): IndexOutOfBoundsException {
        // Same pattern-as-key rule as the RuntimeException overloads; only the returned exception
        // type differs.
        return IndexOutOfBoundsException(java.lang.String.format(currentBundle.locale, key, *args))
    }

    /** 格式化字符串并返回 IllegalArgumentException 异常。 */
    fun getIllegalArgumentException(key: String, vararg args: Any?): IllegalArgumentException {
        return IllegalArgumentException(java.lang.String.format(currentBundle.locale, key, *args))
    }

    /** 格式化字符串并返回 NotSupportedException 异常。 */
    fun getNotSupportedException(key: String, vararg args: Any?): NotSupportedException {
        // NotSupportedException is built from the formatted message alone; no cause is attached.
        return NotSupportedException(java.lang.String.format(currentBundle.locale, key, *args))
    }

    /** 格式化字符串并返回 NullPointerException 异常。 */
    fun getNullPointerException(key: String, vararg args: Any?): NullPointerException {
        return NullPointerException(java.lang.String.format(currentBundle.locale, key, *args))
    }

    /** 格式化字符串并返回 ArrayIndexOutOfBoundsException 异常。 */
    fun getArrayIndexOutOfBoundsException(key: String, vararg args: Any?): ArrayIndexOutOfBoundsException {
        return ArrayIndexOutOfBoundsException(java.lang.String.format(currentBundle.locale, key, *args))
    }

    /**
     * Each of these getters re-resolves the bundle on every access, so the text follows the locale
     * of the session making the call. ResourceBundle.getString throws MissingResourceException at
     * access time, not at object initialization, if the key is absent. Every key string must match
     * the coreException entry exactly, spelling included.
     */
    val abstractAggUnitDependencyContainer_1: String get() = currentBundle.getString("AbstractAggUnitDependencyContainer_1")
    val abstractByteBufferException_1: String get() = currentBundle.getString("AbstractByteBufferException_1")
    val abstractByteBufferException_2: String get() = currentBundle.getString("AbstractByteBufferException_2")
    val abstractByteBufferException_3: String get() = currentBundle.getString("AbstractByteBufferException_3")
    val abstractMetadataException_1: String get() = currentBundle.getString("AbstractMetadataException_1")
    val abstractMetadataException_2: String get() = currentBundle.getString("AbstractMetadataException_2")
    val abstractMetadataException_3: String get() = currentBundle.getString("AbstractMetadataException_3")
    val abstractMutableListBooleanException_1: String get() = currentBundle.getString("AbstractMutableListBooleanException_1")
    val aggComputingUnitException_1: String get() = currentBundle.getString("AggComputingUnitException_1")
    val aggFactorMetadataCommandException_1: String get() = currentBundle.getString("AggFactorMetadataCommandException_1")
    val aggFactorMetadataCommandException_2: String get() = currentBundle.getString("AggFactorMetadataCommandException_2")
    val aggFactorMetadataCommandException_3: String get() = currentBundle.getString("AggFactorMetadataCommandException_3")
    val aggFactorMetadataCommandException_4: String get() = currentBundle.getString("AggFactorMetadataCommandException_4")
    val aggFactorMetadataCommandException_5: String get() = currentBundle.getString("AggFactorMetadataCommandException_5")
    val aggFactorMetadataCommandException_6: String get() = currentBundle.getString("AggFactorMetadataCommandException_6")
    val aggFactorMetadataCommandException_7: String get() = currentBundle.getString("AggFactorMetadataCommandException_7")
    val aggFactorMetadataCommandException_8: String get() = currentBundle.getString("AggFactorMetadataCommandException_8")
    val aggFactorMetadataCommandException_9: String get() = currentBundle.getString("AggFactorMetadataCommandException_9")
    val aggFactorMetadataCommandException_10: String get() = currentBundle.getString("AggFactorMetadataCommandException_10")
    val aggOperatorsException_1: String get() = currentBundle.getString("AggOperatorsException_1")
    val aggShieldRuleBlackListBuilderException_1: String get() = currentBundle.getString("AggShieldRuleBlackListBuilderException_1")
    val aggShieldRuleException_1: String get() = currentBundle.getString("AggShieldRuleException_1")
    val aggShieldRuleDataPartitionMetadataItemException_1: String get() = currentBundle.getString("AggShieldRuleDataPartitionMetadataItemException_1")
    val aggShieldRuleDataPartitionMetadataItemException_2: String get() = currentBundle.getString("AggShieldRuleDataPartitionMetadataItemException_2")
    val aggShieldRuleDataPartitionMetadataItemException_3: String get() = currentBundle.getString("AggShieldRuleDataPartitionMetadataItemException_3")
    val aggShieldRuleDataPartitionMetadataItemException_4: String get() = currentBundle.getString("AggShieldRuleDataPartitionMetadataItemException_4")
    val aggShieldRuleMetadataCommandException_1: String get() = currentBundle.getString("AggShieldRuleMetadataCommandException_1")
    val aggShieldRuleMetadataCommandException_2: String get() = currentBundle.getString("AggShieldRuleMetadataCommandException_2")
    val aggShieldRuleMetadataCommandException_3: String get() = currentBundle.getString("AggShieldRuleMetadataCommandException_3")
    val aggShieldRuleMetadataCommandException_4: String get() = currentBundle.getString("AggShieldRuleMetadataCommandException_4")
    val aggShieldRuleMetadataCommandException_5: String get() = currentBundle.getString("AggShieldRuleMetadataCommandException_5")
    val aggShieldRuleMetadataCommandException_6: String get() = currentBundle.getString("AggShieldRuleMetadataCommandException_6")
    val aggShieldRuleMetadataCommandException_7: String get() = currentBundle.getString("AggShieldRuleMetadataCommandException_7")
    val arrayJsonReaderException_1: String get() = currentBundle.getString("ArrayJsonReaderException_1")
    val arrayJsonReaderException_2: String get() = currentBundle.getString("ArrayJsonReaderException_2")
    val arrayJsonReaderException_3: String get() = currentBundle.getString("ArrayJsonReaderException_3")
    val arrayJsonReaderException_4: String get() = currentBundle.getString("ArrayJsonReaderException_4")
    val arrayJsonReaderException_5: String get() = currentBundle.getString("ArrayJsonReaderException_5")
    val arrayJsonReaderException_6: String get() = currentBundle.getString("ArrayJsonReaderException_6")
    val arrayJsonReaderException_7: String get() = currentBundle.getString("ArrayJsonReaderException_7")
    val arrayJsonReaderException_8: String get() = currentBundle.getString("ArrayJsonReaderException_8")
    val arrayJsonReaderException_9: String get() = currentBundle.getString("ArrayJsonReaderException_9")
    val axisException_1: String get() = currentBundle.getString("AxisException_1")
    val baseStackException_1: String get() = currentBundle.getString("BaseStackException_1")
    /**
     * The key is looked up exactly as written here. Changing the spelling on only one side, here
     * or in the properties file, makes the lookup fail at runtime.
     */
    val backupUtilExcetion_1: String get() = currentBundle.getString("BackupUtilExcetion_1")
    val backupUtilExcetion_2: String get() = currentBundle.getString("BackupUtilExcetion_2")
    val backupUtilExcetion_3: String get() = currentBundle.getString("BackupUtilExcetion_3")
    val backupUtilExcetion_4: String get() = currentBundle.getString("BackupUtilExcetion_4")
    val backupUtilExcetion_5: String get() = currentBundle.getString("BackupUtilExcetion_5")
    val cancelCommadException_1: String get() = currentBundle.getString("CancelCommadException_1")
    val cellSetException_1: String get() = currentBundle.getString("CellSetException_1")
    val checkScopeAndExpress_1: String get() = currentBundle.getString("CheckScopeAndExpress_1")
    val checkScopeAndExpress_2: String get() = currentBundle.getString("CheckScopeAndExpress_2")
    val commonException_1: String get() = currentBundle.getString("CommonException_1")
    val commonException_2: String get() = currentBundle.getString("CommonException_2")
    val commonException_3: String get() = currentBundle.getString("CommonException_3")
    val commonException_4: String get() = currentBundle.getString("CommonException_4")
    val commonException_5: String get() = currentBundle.getString("CommonException_5")
    val commonException_6: String get() = currentBundle.getString("CommonException_6")
    val commonException_7: String get() = currentBundle.getString("CommonException_7")
    val commonException_8: String get() = currentBundle.getString("CommonException_8")
    val commonException_9: String get() = currentBundle.getString("CommonException_9")
    val commonException_10: String get() = currentBundle.getString("CommonException_10")
    val computingCommandExecutorException_1: String get() = currentBundle.getString("ComputingCommandExecutorException_1")
    val computingCommandExecutorException_2: String get() = currentBundle.getString("ComputingCommandExecutorException_2")
    val computingLevelException_1: String get() = currentBundle.getString("ComputingLevelException_1")
    val computingLevelException_2: String get() = currentBundle.getString("ComputingLevelException_2")
    val computingLevelException_3: String get() = currentBundle.getString("ComputingLevelException_3")
    val computingLevelException_4: String get() = currentBundle.getString("ComputingLevelException_4")
    val computingScopeException_1: String get() = currentBundle.getString("ComputingScopeException_1")
    val computingTargetKeyBuilderException_1: String get() = currentBundle.getString("ComputingTargetKeyBuilderException_1")
    val computingTaskBuilderException_1: String get() = currentBundle.getString("ComputingTaskBuilderException_1")
    val computingTaskBuilderException_2: String get() = currentBundle.getString("ComputingTaskBuilderException_2")
    val computingTaskException_1: String get() = currentBundle.getString("ComputingTaskException_1")
    val computingTaskException_2: String get() = currentBundle.getString("ComputingTaskException_2")
    val computingTaskException_3: String get() = currentBundle.getString("ComputingTaskException_3")
    val computingContextException_1: String get() = currentBundle.getString("ComputingContextException_1")
    val controlConfigException_1: String get() = currentBundle.getString("ControlConfigException_1")
    val collectFactorTask_1: String get() = currentBundle.getString("CollectFactorTask_1")
    val cubeException_1: String get() = currentBundle.getString("CubeException_1")
    val cubeMetadataCommandException_1: String get() = currentBundle.getString("CubeMetadataCommandException_1")
    val cubeMetadataCommandException_2: String get() = currentBundle.getString("CubeMetadataCommandException_2")
    val cubeRecoveryException_1: String get() = currentBundle.getString("CubeRecoveryException_1")
    val cubeRecoveryException_2: String get() = currentBundle.getString("CubeRecoveryException_2")
    val cubeRecoveryException_3: String get() = currentBundle.getString("CubeRecoveryException_3")
    val cubeRecoveryException_4: String get() = currentBundle.getString("CubeRecoveryException_4")
    val cubeRecoveryException_5: String get() = currentBundle.getString("CubeRecoveryException_5")
    val cubeRecoveryException_6: String get() = currentBundle.getString("CubeRecoveryException_6")
    val cubeStorageBasicException_1: String get() = currentBundle.getString("CubeStorageBasicException_1")
    val cubeStorageBasicException_2: String get() = currentBundle.getString("CubeStorageBasicException_2")
    val cubeWorkspaceRebuilderException_1: String get() = currentBundle.getString("CubeWorkspaceRebuilderException_1")
    val dimensionFilterItemException_1: String get() = currentBundle.getString("DimensionFilterItemException_1")
    val dimensionFilterItemException_2: String get() = currentBundle.getString("DimensionFilterItemException_2")
    val dimensionFilterItemException_3: String get() = currentBundle.getString("DimensionFilterItemException_3")
    val dimensionMetadataCommandException_1: String get() = currentBundle.getString("DimensionMetadataCommandException_1")
    val dimensionMetadataCommandException_2: String get() = currentBundle.getString("DimensionMetadataCommandException_2")
    val dimensionMetadataCommandException_3: String get() = currentBundle.getString("DimensionMetadataCommandException_3")
    val distinctQueryReaderException_1: String get() = currentBundle.getString("DistinctQueryReaderException_1")
    val dynamicSizeRangeCollectionTException_1: String get() = currentBundle.getString("DynamicSizeRangeCollectionTException_1")
    val expressionMetadataContainerException_1: String get() = currentBundle.getString("ExpressionMetadataContainerException_1")
    val expressionMetadataContainerException_2: String get() = currentBundle.getString("ExpressionMetadataContainerException_2")
    val expressionParserException_1: String get() = currentBundle.getString("ExpressionParserException_1")
    val expressionParserException_2: String get() = currentBundle.getString("ExpressionParserException_2")
    val expressionParserException_3: String get() = currentBundle.getString("ExpressionParserException_3")
    val expressionParserException_4: String get() = currentBundle.getString("ExpressionParserException_4")
    val expressionParserException_5: String get() = currentBundle.getString("ExpressionParserException_5")
    val felObjectBindingException_1: String get() = currentBundle.getString("FelObjectBindingException_1")
    val fileFormatCheckerException_1: String get() = currentBundle.getString("FileFormatCheckerException_1")
    val fileToolsException_1: String get() = currentBundle.getString("FileToolsException_1")
    val fileToolsException_2: String get() = currentBundle.getString("FileToolsException_2")
    val fileToolsException_3: String get() = currentBundle.getString("FileToolsException_3")
    val fixedNumberMapSelectorException_1: String get() = currentBundle.getString("FixedNumberMapSelectorException_1")
    val funtionManagerException_1: String get() = currentBundle.getString("FuntionManagerException_1")
    val funtionManagerException_2: String get() = currentBundle.getString("FuntionManagerException_2")
    val inputRowListException_1: String get() = currentBundle.getString("InputRowListException_1")
    val inputRowListException_2: String get() = currentBundle.getString("InputRowListException_2")
    val intArrayKeyException_1: String get() = currentBundle.getString("IntArrayKeyException_1")
    val mappedFileException_1: String get() = currentBundle.getString("MappedFileException_1")
    val measureMetadataCommandException_1: String get() = currentBundle.getString("MeasureMetadataCommandException_1")
    val measureMetadataCommandException_2: String get() = currentBundle.getString("MeasureMetadataCommandException_2")
    val measureMetadataCommandException_3: String get() = currentBundle.getString("MeasureMetadataCommandException_3")
    val measureMetadataCommandException_4: String get() = currentBundle.getString("MeasureMetadataCommandException_4")
    val measureValuesListException_1: String get() = currentBundle.getString("MeasureValuesListException_1")
    val memberCollectionException_1: String get() = currentBundle.getString("MemberCollectionException_1")
    val memberCollectionException_2: String get() = currentBundle.getString("MemberCollectionException_2")
    val memberMetadataCommandException_1: String get() = currentBundle.getString("MemberMetadataCommandException_1")
    val memberMetadataCommandException_2: String get() = currentBundle.getString("MemberMetadataCommandException_2")
    val memberMetadataCommandException_3: String get() = currentBundle.getString("MemberMetadataCommandException_3")
    val memberMetadataCommandException_4: String get() = currentBundle.getString("MemberMetadataCommandException_4")
    val memberMetadataCommandException_5: String get() = currentBundle.getString("MemberMetadataCommandException_5")
    val memberMetadataCommandException_6: String get() = currentBundle.getString("MemberMetadataCommandException_6")
    val memberMetadataCommandException_7: String get() = currentBundle.getString("MemberMetadataCommandException_7")
    val memberMetadataCommandException_8: String get() = currentBundle.getString("MemberMetadataCommandException_8")
    val memberMetadataCommandException_9: String get() = currentBundle.getString("MemberMetadataCommandException_9")
    val memberMetadataCommandException_10: String get() = currentBundle.getString("MemberMetadataCommandException_10")
    val membersKeyException_1: String get() = currentBundle.getString("MembersKeyException_1")
    val membersKeyException_2: String get() = currentBundle.getString("MembersKeyException_2")
    val memberStorageTypesException_1: String get() = currentBundle.getString("MemberStorageTypesException_1")
    val metadataBuilderCollectionException_1: String get() = currentBundle.getString("MetadataBuilderCollectionException_1")
    val metadataBuilderCollectionException_2: String get() = currentBundle.getString("MetadataBuilderCollectionException_2")
    val metadataCollectionException_1: String get() = currentBundle.getString("MetadataCollectionException_1")
    val metadataCollectionException_2: String get() = currentBundle.getString("MetadataCollectionException_2")
    val metadataCollectionException_3: String get() = currentBundle.getString("MetadataCollectionException_3")
    val metadataCollectionException_4: String get() = currentBundle.getString("MetadataCollectionException_4")
    val minBitmapIndexException_1: String get() = currentBundle.getString("MinBitmapIndexException_1")
    val minDimensionKeysListException_1: String get() = currentBundle.getString("MinDimensionKeysListException_1")
    val minDimensionKeysListException_2: String get() = currentBundle.getString("MinDimensionKeysListException_2")
    val minDimensionKeysListException_3: String get() = currentBundle.getString("MinDimensionKeysListException_3")
    val multiDimensionAggComputingUnitException_1: String get() = currentBundle.getString("MultiDimensionAggComputingUnitException_1")
    val multiDimensionAggComputingUnitException_2: String get() = currentBundle.getString("MultiDimensionAggComputingUnitException_2")
    val multiDimensionAggComputingUnitException_3: String get() = currentBundle.getString("MultiDimensionAggComputingUnitException_3")
    val multiDimensionAggComputingUnitException_4: String get() = currentBundle.getString("MultiDimensionAggComputingUnitException_4")
    val multiDimensionAggComputingUnitException_5: String get() = currentBundle.getString("MultiDimensionAggComputingUnitException_5")
    val multiDimensionAggUnitException_1: String get() = currentBundle.getString("MultiDimensionAggUnitException_1")
    val multiDimensionAggUnitException_2: String get() = currentBundle.getString("MultiDimensionAggUnitException_2")
    val multiDimensionAggUnitException_3: String get() = currentBundle.getString("MultiDimensionAggUnitException_3")
    val mutableBitSetException_1: String get() = currentBundle.getString("MutableBitSetException_1")
    val mutableListWithNullException_1: String get() = currentBundle.getString("MutableListWithNullException_1")
    val mutableHeapByteException_1: String get() = currentBundle.getString("MutableHeapByteException_1")
    val mutableCanSetListCombinationException_1: String get() = currentBundle.getString("MutableCanSetListCombinationException_1")
    val numberToElementMapException_1: String get() = currentBundle.getString("NumberToElementMapException_1")
    val olapLockManagerException_1: String get() = currentBundle.getString("OlapLockManagerException_1")
    val olapWorkspaceException_1: String get() = currentBundle.getString("OlapWorkspaceException_1")
    val olapWorkspaceException_2: String get() = currentBundle.getString("OlapWorkspaceException_2")
    val olapWorkspaceException_3: String get() = currentBundle.getString("OlapWorkspaceException_3")
    val overrideDataException_1: String get() = currentBundle.getString("OverrideDataException_1")
    val overrideDataException_2: String get() = currentBundle.getString("OverrideDataException_2")
    val overrideSingleDataException_1: String get() = currentBundle.getString("OverrideSingleDataException_1")
    val overrideDataCollectionException_1: String get() = currentBundle.getString("OverrideDataCollectionException_1")
    val partitionMetadataCommand_1: String get() = currentBundle.getString("PartitionMetadataCommand_1")
    val partitionMetadataCommand_2: String get() = currentBundle.getString("PartitionMetadataCommand_2")
    val position2NumberMapException_1: String get() = currentBundle.getString("Position2NumberMapException_1")
    val propertyBagException_1: String get() = currentBundle.getString("PropertyBagException_1")
    val queryJsonWriterException_1: String get() = currentBundle.getString("QueryJsonWriterException_1")
    val queryTaskBuilderException_1: String get() = currentBundle.getString("QueryTaskBuilderException_1")
    val queryTaskBuilderException_2: String get() = currentBundle.getString("QueryTaskBuilderException_2")
    val readedRedoPageException_1: String get() = currentBundle.getString("ReadedRedoPageException_1")
    val recoveryMixTransactionLogException_1: String get() = currentBundle.getString("RecoveryMixTransactionLogException_1")
    val recoveryMixTransactionLogException_2: String get() = currentBundle.getString("RecoveryMixTransactionLogException_2")
    val recoveryMixTransactionLogException_3: String get() = currentBundle.getString("RecoveryMixTransactionLogException_3")
    val recoveryMixTransactionLogException_4: String get() = currentBundle.getString("RecoveryMixTransactionLogException_4")
    val redoFileException_1: String get() = currentBundle.getString("RedoFileException_1")
    val redoFileException_2: String get() = currentBundle.getString("RedoFileException_2")
    val redoReceiverException_1: String get() = currentBundle.getString("RedoReceiverException_1")
    val redoReceiverException_2: String get() = currentBundle.getString("RedoReceiverException_2")
    val redoReceiverException_3: String get() = currentBundle.getString("RedoReceiverException_3")
    val redoSenderException_1: String get() = currentBundle.getString("RedoSenderException_1")
    val redoSenderException_2: String get() = currentBundle.getString("RedoSenderException_2")
    val redoSenderException_3: String get() = currentBundle.getString("RedoSenderException_3")
    val redoSenderException_4: String get() = currentBundle.getString("RedoSenderException_4")
    val redoTypeException_1: String get() = currentBundle.getString("RedoTypeException_1")
    val replicationManagerException_1: String get() = currentBundle.getString("ReplicationManagerException_1")
    val replicationManagerException_2: String get() = currentBundle.getString("ReplicationManagerException_2")
    val replicationManagerException_3: String get() = currentBundle.getString("ReplicationManagerException_3")
    val replicationManagerException_4: String get() = currentBundle.getString("ReplicationManagerException_4")
    val replicationMasterException_1: String get() = currentBundle.getString("ReplicationMasterException_1")
    val replicationMasterException_2: String get() = currentBundle.getString("ReplicationMasterException_2")
    val replicationSlaveException_1: String get() = currentBundle.getString("ReplicationSlaveException_1")
    /**
     * The key suffixes here are matched against the bundle as written; they need not form a
     * continuous sequence.
     */
    val replayCoordinatorException_2: String get() = currentBundle.getString("ReplayCoordinatorException_2")
    val replayCoordinatorException_3: String get() = currentBundle.getString("ReplayCoordinatorException_3")
    val roaringLongBitSetException_1: String get() = currentBundle.getString("RoaringLongBitSetException_1")
    val runLengthMutableListIntException_1: String get() = currentBundle.getString("RunLengthMutableListIntException_1")
    val saveCommandExecutorException_1: String get() = currentBundle.getString("SaveCommandExecutorException_1")
    val saveCommandExecutorException_2: String get() = currentBundle.getString("SaveCommandExecutorException_2")
    val saveCommandExecutorException_3: String get() = currentBundle.getString("SaveCommandExecutorException_3")
    val saveCommandExecutorException_4: String get() = currentBundle.getString("SaveCommandExecutorException_4")
    val saveCommandExecutorException_5: String get() = currentBundle.getString("SaveCommandExecutorException_5")
    val saveCommandExecutorException_6: String get() = currentBundle.getString("SaveCommandExecutorException_6")
    val saveCommandExecutorException_7: String get() = currentBundle.getString("SaveCommandExecutorException_7")
    val saveCommandInfoException_1: String get() = currentBundle.getString("SaveCommandInfoException_1")
    val seqLogSettingException_1: String get() = currentBundle.getString("SeqLogSettingException_1")
    val seqLogSettingException_2: String get() = currentBundle.getString("SeqLogSettingException_2")
    val seqLogSettingException_3: String get() = currentBundle.getString("SeqLogSettingException_3")
    val scriptBuiltException_2: String get() = currentBundle.getString("ScriptBuiltException_2")
    val scriptBuiltException_3: String get() = currentBundle.getString("ScriptBuiltException_3")
    val scriptBuiltinException_1: String get() = currentBundle.getString("ScriptBuiltinException_1")
    val signalTypeException_1: String get() = currentBundle.getString("SignalTypeException_1")
    val statusAccessStrategyException_1: String get() = currentBundle.getString("StatusAccessStrategyException_1")
    val stringValidatorException_1: String get() = currentBundle.getString("StringValidatorException_1")
    val stringValidatorException_2: String get() = currentBundle.getString("StringValidatorException_2")
    val stringValidatorException_3: String get() = currentBundle.getString("StringValidatorException_3")
    val stringValidatorException_4: String get() = currentBundle.getString("StringValidatorException_4")
    val stringValidatorException_5: String get() = currentBundle.getString("StringValidatorException_5")
    val stringValidatorException_6: String get() = currentBundle.getString("StringValidatorException_6")
    val stringValidatorException_7: String get() = currentBundle.getString("StringValidatorException_7")
    val transactionManagerException_1: String get() = currentBundle.getString("TransactionManagerException_1")
    val transactionManagerException_2: String get() = currentBundle.getString("TransactionManagerException_2")
    val unitDependencyMapperContainerException_1: String get() = currentBundle.getString("UnitDependencyMapperContainerException_1")
    val unitDependencyMapperContainerException_2: String get() = currentBundle.getString("UnitDependencyMapperContainerException_2")
    val unitDependencyMapperContainerException_3: String get() = currentBundle.getString("UnitDependencyMapperContainerException_3")
    val unitDependencyMapperContainerException_4: String get() = currentBundle.getString("UnitDependencyMapperContainerException_4")
    val unitDependencyMapperContainerException_5: String get() = currentBundle.getString("UnitDependencyMapperContainerException_5")
    /**
     * Unlike most keys, this one has no numeric suffix; the bundle entry must be named the same
     * way.
     */
    val unsupportedCommandInfoException: String get() = currentBundle.getString("UnsupportedCommandInfoException")
    val unsupportedDataTypeException: String get() = currentBundle.getString("UnsupportedDataTypeException")
    val valuePairException_1: String get() = currentBundle.getString("ValuePairException_1")
    val versionException_1: String get() = currentBundle.getString("VersionException_1")
    val zipIntSerializerException_1: String get() = currentBundle.getString("ZipIntSerializerException_1")
    val partitionFunctionExecutorException_1: String get() = currentBundle.getString("PartitionFunctionExecutorException_1")
    val factorFunctionExecutorException_1: String get() = currentBundle.getString("FactorFunctionExecutorException_1")
    val factorFunctionExecutorException_2: String get() = currentBundle.getString("FactorFunctionExecutorException_2")
    /**
     * The benchmark task names are resolved per access like the exception texts, so they are shown
     * in the caller's locale.
     */
    val cubeBenchmarkTaskName: String get() = currentBundle.getString("CubeBenchmarkTaskName")
    val queryBenchmarkTaskName: String get() = currentBundle.getString("QueryBenchmarkTaskName")
    val computingBenchmarkTaskName: String get() = currentBundle.getString("ComputingBenchmarkTaskName")
    val multiCPUBenchmarkTaskName: String
        get() = currentBundle.getString("MultiCPUBenchmarkTaskName")
    /**
     * The property name and the key share this spelling; both must stay aligned with the bundle
     * entry.
     */
    val multiMemoryBenchmarkTaskNmae: String
        get() = currentBundle.getString("MultiMemoryBenchmarkTaskNmae")
    val multiIOBenchmarkTaskName: String
        get() = currentBundle.getString("MultiIOBenchmarkTaskName")
    val notEnoughDiskSpace: String
        get() = currentBundle.getString("NotEnoughDiskSpace")
    val xObjectException_1 : String
        get() = currentBundle.getString("XObjectException_1")
    val xObjectException_2 : String
        get() = currentBundle.getString("XObjectException_2")
    val xObjectException_3 : String
        get() = currentBundle.getString("XObjectException_3")
    val xObjectSessionException_1 : String
        get() = currentBundle.getString("XObjectSessionException_1")
    val xObjectStorageException_1 : String
        get() = currentBundle.getString("XObjectStorageException_1")
    val writedRedoFileException_1 : String
        get() = currentBundle.getString("WritedRedoFileException_1")
    /**
     * This getter is declared apart from the other SaveCommandExecutorException keys but behaves
     * the same: it is resolved on each access.
     */
    val saveCommandExecutorException_8 : String
        get() = currentBundle.getString("SaveCommandExecutorException_8")

    // 以下描述文本在对象初始化时按当时的语种读取一次
    val aggShieldRuleFunctionExecutorDescription: String = currentBundle.getString("AggShieldRuleFunctionExecutorDescription")
    /**
     * Like the line above, this initializer runs once, in the thread that first touches Res, using
     * that thread's session locale. The text does not change for later sessions. A key missing
     * here throws during object initialization, which makes every member of Res unusable, not just
     * this one.
     */
    val cubeCountFunctionExecutorDescription: String = currentBundle.getString("CubeCountFunctionExecutorDescription")
    val cubeStructureFunctionExecutorDescription: String = currentBundle.getString("CubeStructureFunctionExecutorDescription")
    val DBStructureFunctionExecutorDescription: String = currentBundle.getString("DBStructureFunctionExecutorDescription")
    val healthReportFunctionExecutorDescription: String = currentBundle.getString("HealthReportFunctionExecutorDescription")
    val metadataNamesFunctionExecutorDescription: String = currentBundle.getString("MetadataNamesFunctionExecutorDescription")
    /**
     * Parameter texts are fixed at initialization along with the descriptions they belong to, so
     * both always share one locale.
     */
    val metadataNamesFunctionExecutorParam_1: String = currentBundle.getString("MetadataNamesFunctionExecutorParam_1")
    val metadataNamesFunctionExecutorParam_2: String = currentBundle.getString("MetadataNamesFunctionExecutorParam_2")
    val partitionFunctionExecutorDescription: String = currentBundle.getString("PartitionFunctionExecutorDescription")
    val propertyFunctionExecutorDescription: String = currentBundle.getString("PropertyFunctionExecutorDescription")
    val propertyFunctionExecutorParam_1: String = currentBundle.getString("PropertyFunctionExecutorParam_1")
    val factorFunctionExecutorDescription: String = currentBundle.getString("FactorFunctionExecutorDescription")
    val factorFunctionExecutorParam_1: String = currentBundle.getString("FactorFunctionExecutorParam_1")
    val dynamicInfoFunctionExecutorDescription: String = currentBundle.getString("DynamicInfoFunctionExecutorDescription")
    /**
     * Unlike the other exception texts above, this one is a stored value read at initialization,
     * not a getter. It keeps the locale in effect at that moment.
     */
    val metadataXFileDatabaseException_1: String = currentBundle.getString("MetadataXFileDatabaseException_1")
    /**
     * As the last initializer, this runs after all the others. Any missing key earlier in this
     * block prevents it from being read at all.
     */
    val threadTracesFunctionExecutor_Description: String = currentBundle.getString("ThreadTracesFunctionExecutor_Description")
}
