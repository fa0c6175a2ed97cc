/*
 * Models a cmd-11 package whose body puts a one-byte storage index, an 8-byte data length and a
 * 6-byte extension field in front of the data written by DataPkg. writeBody and parseBody use the
 * same field order, and getPkgLen adds the same 15 header bytes.
 */
package net.galnenia.commons.file.fastdfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.galnenia.commons.util.IOUtils;

public class UploadFile extends DataPkg {
	private int storageIndex;
	private String extName = "";

	public UploadFile() {
		this.cmd = 11;
	}

	public int getStorageIndex() {
		return storageIndex;
	}

	public void setStorageIndex(int storageIndex) {
		this.storageIndex = storageIndex;
	}

	public String getExtName() {
		return extName;
	}

	public void setExtName(String extName) {
		this.extName = extName;
	}

	@Override
	protected long getPkgLen() throws IOException {
		// The 15 header bytes are 1 for the storage index, 8 for the length and 6 for the
		// extension; parseBody subtracts the same 15 when it checks the declared length.
		return 1 + 8 + 6 + super.getPkgLen();
	}

	@Override
	protected void writeBody(OutputStream out, FastDfsLet let) throws IOException {
		// OutputStream.write(int) keeps only the low 8 bits, so an index of 256 goes out as 0.
		out.write(this.storageIndex);
		IOUtils.writeLong(this.data.size(), out);
		IOUtils.writeString(out, this.extName, 6);
		super.writeBody(out, let);
	}

	@Override
	protected void parseBody(InputStream in, long pkgLen, FastDfsLet let)
			throws IOException, FastDfsException {
		this.storageIndex = IOUtils.readByte(in);
		long dataLen = IOUtils.readLong(in);
		this.extName = IOUtils.readString(in, 6);
		// Example: a 115-byte body must declare a data length of 100; any other value is rejected
		// before the data is read.
		if (dataLen != pkgLen - 15) {
			throw new FastDfsException("error data length " + dataLen + ",require:" + (pkgLen - 15));
		}
		super.parseBody(in, dataLen, let);
	}

}
