/*
 * A mutable holder of statistics for one slab: its id, chunk and page counts, memory requested and
 * per-command hit counters. Each field is an int with a plain getter and setter. Nothing checks
 * the values or keeps them consistent with each other, so a caller can set a used count above the
 * total. Fields start at 0 and stay there until set.
 */
package net.galnenia.nest.cache.memcached;

public class Slab {

	/**
	 * Stays 0 until set; nothing ties it to any slab list elsewhere.
	 */
	private int slabId;
	private int chunkSize;
	private int chunksPerPage;
	private int totalPages;
	/**
	 * Not derived from chunksPerPage and totalPages; it holds whatever was last set.
	 */
	private int totalChunks;
	private int usedChunks;
	private int freeChunks;
	private int freeChunksEnd;
	/**
	 * An int, so it holds at most 2,147,483,647 bytes.
	 */
	private int memRequested;
	/**
	 * getHits through touchHits are plain counters with no reset or increment helpers; callers
	 * replace them through the setters.
	 */
	private int getHits;
	private int cmdSet;
	private int deleteHits;
	private int incrHits;
	private int decrHits;
	private int casHits;
	/**
	 * Kept apart from casHits, and nothing here adds the two together.
	 */
	private int casBadval;
	private int touchHits;

	public int getSlabId() {
		return slabId;
	}

	/**
	 * Accepts any int, including negatives, with no check.
	 */
	public void setSlabId(int slabId) {
		this.slabId = slabId;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	public int getChunksPerPage() {
		return chunksPerPage;
	}

	public void setChunksPerPage(int chunksPerPage) {
		this.chunksPerPage = chunksPerPage;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	public int getTotalChunks() {
		return totalChunks;
	}

	public void setTotalChunks(int totalChunks) {
		this.totalChunks = totalChunks;
	}

	public int getUsedChunks() {
		return usedChunks;
	}

	public void setUsedChunks(int usedChunks) {
		this.usedChunks = usedChunks;
	}

	public int getFreeChunks() {
		return freeChunks;
	}

	public void setFreeChunks(int freeChunks) {
		this.freeChunks = freeChunks;
	}

	public int getFreeChunksEnd() {
		return freeChunksEnd;
	}

	public void setFreeChunksEnd(int freeChunksEnd) {
		this.freeChunksEnd = freeChunksEnd;
	}

	public int getMemRequested() {
		return memRequested;
	}

	public void setMemRequested(int memRequested) {
		this.memRequested = memRequested;
	}

	public int getGetHits() {
		return getHits;
	}

	public void setGetHits(int getHits) {
		this.getHits = getHits;
	}

	public int getCmdSet() {
		return cmdSet;
	}

	public void setCmdSet(int cmdSet) {
		this.cmdSet = cmdSet;
	}

	public int getDeleteHits() {
		return deleteHits;
	}

	public void setDeleteHits(int deleteHits) {
		this.deleteHits = deleteHits;
	}

	public int getIncrHits() {
		return incrHits;
	}

	public void setIncrHits(int incrHits) {
		this.incrHits = incrHits;
	}

	public int getDecrHits() {
		return decrHits;
	}

	public void setDecrHits(int decrHits) {
		this.decrHits = decrHits;
	}

	public int getCasHits() {
		return casHits;
	}

	public void setCasHits(int casHits) {
		this.casHits = casHits;
	}

	public int getCasBadval() {
		return casBadval;
	}

	public void setCasBadval(int casBadval) {
		this.casBadval = casBadval;
	}

	public int getTouchHits() {
		return touchHits;
	}

	public void setTouchHits(int touchHits) {
		this.touchHits = touchHits;
	}

}
