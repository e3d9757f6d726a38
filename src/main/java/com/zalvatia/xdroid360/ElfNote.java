package com.zalvatia.xdroid360;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The ABI recorded in a binary, read from an XDroid360 note in a <code>PT_NOTE</code> segment.
 * Walking program headers needs only a few fields from each.
 */
final class ElfNote {

	private static final int PT_NOTE = 4;
	private static final String NOTE_NAME = "XDroid360"; // n_namesz counts its NUL

	private static final int NOTE_TYPE_ABI = 1;

	private ElfNote() {}

	/** @return the ABI index, or -1 when there is no such note or the file is not a 64-bit little-endian ELF. */
	static int abi(File binary) throws IOException {
		try (RandomAccessFile file = new RandomAccessFile(binary, "r")) {
			// readFully throws EOFException for a file shorter than the 64-byte ELF64 header, so
			// that case is an exception rather than -1.
			ByteBuffer header = read(file, 0, 64);

			// ELF magic, ELFCLASS64, ELFDATA2LSB
			if (header.getInt(0) != 0x464c457f || header.get(4) != 2 || header.get(5) != 1)
				return -1;

			// ELF64 header fields: e_phoff at 32, e_phentsize at 54, e_phnum at 56, the last two
			// read unsigned.
			long phoff = header.getLong(32);
			int phentsize = header.getShort(54) & 0xffff;
			int phnum = header.getShort(56) & 0xffff;
			// 56 bytes is one ELF64 program header; the cap of 256 bounds the number of reads.
			if (phentsize < 56 || phnum > 256)
				return -1;

			for (int i = 0; i < phnum; i++) {
				ByteBuffer ph = read(file, phoff + (long) i * phentsize, 56);
				if (ph.getInt(0) != PT_NOTE)
					continue;
				// p_offset sits at 8 and p_filesz at 32 of the program header.
				long offset = ph.getLong(8);
				long length = ph.getLong(32);
				// 1 << 20 = 1,048,576 bytes caps the buffer and keeps the int cast exact.
				if (length <= 0 || length > (1 << 20))
					continue;

				int found = find(read(file, offset, (int) length));
				if (found >= 0)
					return found;
			}
			return -1;
		}
	}

	private static int find(ByteBuffer notes) {
		int end = notes.limit();
		for (int at = 0; at + 12 <= end; ) {
			int namesz = notes.getInt(at);
			int descsz = notes.getInt(at + 4);
			int type = notes.getInt(at + 8);
			int name = at + 12;
			// Name and descriptor are each padded to 4 bytes: namesz 10 for "XDroid360" plus NUL
			// takes 12.
			int desc = name + align4(namesz);
			int next = desc + align4(descsz);

			// a corrupt size could move the cursor backwards and loop forever
			if (namesz < 0 || descsz < 0 || next > end || next <= at)
				return -1;

			// The name is compared without its trailing NUL; the first 4 descriptor bytes are the
			// ABI index.
			if (type == NOTE_TYPE_ABI && namesz == NOTE_NAME.length() + 1 && descsz >= 4) {
				byte[] rawName = new byte[namesz - 1];
				for (int i = 0; i < rawName.length; i++)
					rawName[i] = notes.get(name + i);
				if (NOTE_NAME.equals(new String(rawName, StandardCharsets.US_ASCII)))
					return notes.getInt(desc);
			}
			at = next;
		}
		return -1;
	}

	private static ByteBuffer read(RandomAccessFile file, long offset, int length)
			throws IOException {
		byte[] bytes = new byte[length];
		file.seek(offset);
		file.readFully(bytes); // a short read is a file that cannot contain what it claims to
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static int align4(int value) {
		return (value + 3) & ~3;
	}
}
