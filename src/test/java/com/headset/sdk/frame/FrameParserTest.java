package com.headset.sdk.frame;

import static org.junit.Assert.assertEquals;

import com.c.a.audio.HeadsetFrameDecoder;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FrameParserTest {

	/** A stray byte is skipped, a bad checksum is no frame, and a frame split over two reads is kept. */
	@Test
	public void framesAreFoundAcrossReadsAndBadBytesSkipped() {
		final List<String> frames = new ArrayList<String>();
		FrameParser parser = new FrameParser(new HeadsetFrameDecoder());
		parser.setCallback(new FrameCallback() {
			@Override
			public void onFrame(int type, short[] data) {
				// Records the type and first value of each frame.
				frames.add(type + ":" + data[0]);
			}
		});
		// 0x55: stray; 0x10 0x20 0x31: bad checksum; 0x10 0x20 0x30: sample 0x820 - 2048 = 32
		parser.feed(new byte[]{0x55, 0x10, 0x20, 0x31, 0x10, 0x20}, 6);
		// 0x80 0x05 0x85: command reply 5
		parser.feed(new byte[]{0x30, (byte) 0x80, 0x05, (byte) 0x85}, 4);
		// The stray byte and the bad frame add nothing; the split sample frame only completes in
		// the second read, so it comes before the reply (type 16).
		assertEquals("[0:32, 16:5]", frames.toString());
	}
}
