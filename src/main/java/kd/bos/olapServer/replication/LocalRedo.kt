/*
 * Buffers redo records for cube changes in one fixed 8170-byte buffer and hands the buffer to the
 * replication master, which returns the LSN of the merged page or -1 when it cannot take the
 * buffer yet. Every record starts with a 14-byte head: one short packing content length and type,
 * then the cube id and transaction id. Insert and update records reserve the head, write their
 * content, and then fill the head in at the saved start, because the length is known only
 * afterwards. flushSyncSlaves forces out whatever is left and then asks the master to sync slaves
 * up to the last merged LSN.
 */
package kd.bos.olapServer.replication

import java.nio.ByteBuffer

import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.memoryMappedFiles.dynamicData.EncodeContext
import kd.bos.olapServer.memoryMappedFiles.dynamicData.Encoding
import kotlin.math.min

class LocalRedo(private val master:IReplicationMaster){
    private val buffer = ByteBuffer.allocate(8170)
    /**
     * -1 means no merge has happened yet, and flushSyncSlaves skips syncing until a merge sets it.
     */
    private var lastMergePageLSN = -1L
    private val encoder = Encoding()
    private val encodeContext = EncodeContext()

    // record head: 2 bytes type/length, 4 bytes cube id, 8 bytes tid
    private fun writeRecordHead(buf: ByteBuffer, position:Int, redoType: RedoType, length:Int, cubeId : Int, tid:Long):Int{
        // The record length must fit within 0x1fff. The type code is shifted left by 13 and OR-ed
        // into the same short.
        require(length in 0 .. 0x1fff)
        // Absolute puts leave the buffer position where it is, so the caller stays at the end of
        // the content already written.
        var index = position
        // The length takes the low 13 bits and the type sits above them; for example, length 100
        // with a type code of 1 gives 0x2000 or 0x64 = 0x2064.
        buf.putShort(index,((length or ( redoType.code shl 13)).toShort()))
        index += 2
        buf.putInt(index,cubeId)
        index += 4
        buf.putLong(index,tid)
        index += 8
        return index- position
    }
    /**
     * Relative variant that advances the position by the 14 head bytes, used when the length is
     * known before the content is written.
     */
    private fun writeRecordHead(buf: ByteBuffer, redoType: RedoType, length:Int, cubeId : Int, tid:Long):Int{
        require(length in 0 .. 0x1fff)
        buf.putShort(((length or ( redoType.code shl 13)).toShort()))
        buf.putInt(cubeId)
        buf.putLong(tid)
        return 2+4+8
    }
    private fun writeKey(buf: ByteBuffer,key:IDimensionKeys):Int{
        for(i in 0 until key.count) {
            buf.putInt(key.get(i));
        }
        return key.count * 4;
    }
    /**
     * Packs bit 15 when decodeType is true, the measure index in bits 11-14 and the byte length in
     * bits 0-10; decodeType true, index 3 and length 4 give 0x8000 or 0x1800 or 4 = 0x9804.
     */
    private fun writeRecordMeasureHead(buf:ByteBuffer, decodeType: Boolean, index:Int, length:Int):Int{
        require(index in 0..15 && length in 0..2047)
        buf.putShort((if(decodeType) (2 shl 14 or (index shl 11) or length) else ( (index shl 11) or length)).toShort())
        return 2
    }


    /**
     * Only when the master accepts the buffer does this record the page and empty the buffer; on
     * -1 the records stay buffered for a later merge.
     */
    private fun tryMerge() :Boolean{
        val page = master.tryMerge(buffer)
        if(page != -1L){
            lastMergePageLSN = page
            buffer.clear()
            return true;
        }
        return false;
    }
    private fun writeInsertMeasure(buf:ByteBuffer, value : IMeasureValues):Int{
        var total = 0;
        for(i in 0 until value.count){
            // Undefined and null both become code 0. A negative code means the value was encoded
            // into encodeContext's bytes; otherwise the code itself is stored as a 4-byte int.
            val code = if(value[i] !== undefined) (if(value[i] == null) 0 else encoder.encode(value[i],encodeContext)) else 0
            val len = if(code < 0) encodeContext.len else 4
            total += writeRecordMeasureHead(buf,code >= 0, i, len)
            if(code < 0){
                buf.put(encodeContext.current, 0, len)
            }else if (value[i] === undefined || value[i] == null){
                buf.putInt(0);
            }else{
                buf.putInt(code.setTrue(31));
            }
            total += len;
        }
        return total;
    }
    private fun writeUpdateMeasure(buf:ByteBuffer, value: IMeasureValues):Int{
        var total=0;
        for(i in 0 until value.count){
            // Undefined measures are left out, so an update record carries only the indexes that
            // are set.
            if(value[i] === undefined)continue;
            val code = if(value[i] == null ) 0 else encoder.encode(value[i],encodeContext)
            val len = if(code < 0) encodeContext.len else 4
            total += writeRecordMeasureHead(buf, code >= 0, i, len)
            if(code < 0){
                buf.put(encodeContext.current,0,len)
            }else if(value[i] == null){
                buf.putInt(0);
            }else {
                buf.putInt(code.setTrue(31));
            }
            total += len;
        }
        // Reached when every measure is undefined or there are no measures, so an empty update is
        // rejected.
        if(total <= 0)throw IllegalArgumentException("all value is undefined");
        return total;
    }
    private fun writeInsertRecordContent(buf : ByteBuffer,partitionId:Int,key:IDimensionKeys, value: IMeasureValues):Int{
        buf.putInt(partitionId)
        var len = 4
        len += writeKey(buf, key)
        len += writeInsertMeasure(buf, value);
        return len;
    }
    private fun writeUpdateRecordContent(buf:ByteBuffer,partitionId:Int,index:Int,value : IMeasureValues):Int{
        buf.putInt(partitionId)
        buf.putInt(index)
        var len = 8
        len += writeUpdateMeasure(buf, value)
        return len;
    }
    fun addInsertRecord(tid:Long,cubeId:Int,partitionId:Int,key:IDimensionKeys,value: IMeasureValues):Boolean{
        val recordStart = buffer.position()
        // Skips the 14 head bytes, which are filled in once the content length is known.
        buffer.position(recordStart + 14)
        val contentLength = writeInsertRecordContent(buffer,partitionId,key,value)
        writeRecordHead(buffer, recordStart, RedoType.INSERT, contentLength,cubeId, tid);
        // Merging once 4096 bytes or fewer remain means every later add starts with more than 4096
        // bytes free. A forced merge returns true; otherwise the result tells whether the master
        // took the buffer.
        if(buffer.remaining()<= maxRecordLen){
            forceMerge();
            return true;
        }
        return tryMerge();
    }
    fun addUpdateRecord(tid:Long,cubeId:Int,partitionId: Int,index:Int,value:IMeasureValues):Boolean{
        val recordStart = buffer.position()
        buffer.position(recordStart + 14);
        val contentLength = writeUpdateRecordContent(buffer, partitionId, index, value);
        writeRecordHead(buffer, recordStart, RedoType.UPDATE, contentLength, cubeId, tid);
        if(buffer.remaining() <= maxRecordLen){
            forceMerge();
            return true;
        }
        return tryMerge();
    }
    fun addDDLRecord(tid:Long,cubeId:Int,command:String):Boolean{
        val commandBytes = (command+ '\u0000').toByteArray(Charsets.UTF_8)
        // The whole command fits in one record only if more than its size is left after the
        // 14-byte head.
        if(buffer.remaining() - 14 > commandBytes.size){
            writeRecordHead(buffer, RedoType.METADATA, commandBytes.size, cubeId, tid)
            buffer.put(commandBytes,0,commandBytes.size)
            if(buffer.remaining() <= maxRecordLen){
                forceMerge();
                return true;
            }
            return tryMerge();
        }else{
            // Each chunk becomes its own METADATA record with the same cube id and tid and fills
            // the rest of the buffer. With 1000 bytes free and a 2500-byte command, the first
            // chunk is 986 bytes; after the merge empties the buffer, the other 1514 go in one
            // record.
            var offset = 0;
            while(offset < commandBytes.size){
                val chunk = min(buffer.remaining()-14, commandBytes.size-offset);
                writeRecordHead(buffer, RedoType.METADATA, chunk, cubeId, tid);
                buffer.put(commandBytes,offset,chunk)
                offset+=chunk;
                forceMerge();
            }
        }
        return true;
    }
    fun addCubeRecoverRecord(tid:Long,cubeId:Int,md5:ByteArray){
        val start = buffer.position();
        require(md5.size == 16);
        writeRecordHead(buffer, start, RedoType.CubeRecover, md5.size, cubeId, tid)
        // The head was written at start without moving the position, so the position is set past
        // the head by hand before the 16 digest bytes go in.
        buffer.position(start+14);
        buffer.put(md5)
        forceMerge()
    }
    fun forceMerge(){
        // An empty buffer needs no merge. Otherwise the loop retries every millisecond until the
        // master returns a page, blocking the caller meanwhile.
        if(buffer.position() == 0)return;
        var page = master.tryMerge(buffer);
        while(page == -1L){
            Thread.sleep(1);
            page = master.tryMerge(buffer);
        }
        lastMergePageLSN = page;
        buffer.clear();
    }
    fun flushSyncSlaves(){
        forceMerge();
        if(lastMergePageLSN != -1L){
            master.syncSlaves(lastMergePageLSN);
        }
    }
    companion object{
        private const val maxRecordLen = 4096;
    }
}
