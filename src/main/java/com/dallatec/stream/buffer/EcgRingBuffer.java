/*
 * Holds 60000 preallocated BufferFrame slots that are overwritten in a circle. put fills the slot
 * at writeIndex, and advances writeIndex and the latest mark only when that slot is not empty
 * afterwards. read copies a slot into a caller's frame by index.
 */
package com.dallatec.stream.buffer;

/**
 * 内存实现方式
 */
public final class EcgRingBuffer implements PacketSource,PacketStore {

	/** 当前写入索引位置 */
	private int  writeIndex = 0;
	/** 缓存容量 */
	private int capacity = 0;
	/** 已写入的数据数量 */
	private int count = 0;
	boolean ready=true;
	
	/** 最新的状态点 */
	RecordMark latest=new RecordMark();
	
	EcgRingBuffer(){
		this.capacity =60000;
		this.slots = new BufferFrame[capacity];
		initSlots();
		this.ready=true;
	}
	/** 每项的详情 */
	private final  BufferFrame[] slots;

	private void initSlots() {

		for (int i = 0; i < slots.length; i++) {
			slots[i] = new BufferFrame();
		}
	}

	@Override
	public final  RecordMark getLatest(){
		// Returns a copy, so a reader can keep its start mark while writes go on.
		RecordMark clone=new RecordMark(latest);
		
		return clone;
				
	}
	@Override
	public final  int getCapacity() {
		return capacity;
	}

	public final  int put(long packageNum,int type, Object    item ) {
		
		int result = writeIndex;
		slots[writeIndex].set( packageNum,type,item );
		
		// An empty item leaves writeIndex in place, so the next put overwrites that slot.
		if( !slots[writeIndex].isEmpty()){
			latest.packageNum=packageNum;
			latest.index=writeIndex;
			
			count++;// 更新记录数量信息
			// count stops rising at capacity once the ring has wrapped.
			if (count >= capacity) {
				count = capacity;
			}
			
			writeIndex = (writeIndex + 1);
			if( writeIndex > capacity-1 ){
				writeIndex = 0 ;
			}
		}
		
		return result;
	}

	@Override
	public final long read(int index, BufferFrame frame) {
		long result = -1;
		if (!ready || null == frame) {
			return result;
		}
		if( index > capacity-1 || index < 0 ){
			frame.clear();
			return result;
		}
		BufferFrame slot=slots[index];
		frame.set(slot.packageNum,slot.type,slot.data );
		result= frame.packageNum;
		return result;
	}

}
