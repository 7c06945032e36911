package org.zalvilor.net.protocol;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Arrays;
import java.util.zip.Inflater;

import org.junit.Test;
import org.zalvilor.net.handler.HawkIoDecoder;
import org.zalvilor.net.handler.HawkIoEncoder;
import org.zalvilor.octets.HawkOctetsStream;
import org.zalvilor.os.HawkException;

public class HawkProtocolCodecTest {
	/**
	 * Protocols encoded into a growing stream decode back; a partial frame gives null, a bad crc
	 * throws, and both leave the stream where it was
	 */
	@Test
	public void encodeThenDecode() throws Exception {
		// The manager is shared, and nettyFrameWithoutIdentify sets it to -1, so each test sets
		// its own identify.
		HawkProtocolManager.getInstance().setProtocolIdentify(0x00EFBBBF);
		byte[] body = "codec body".getBytes(UTF_8);
		// Starts at 8 bytes and has to grow to hold the 50 bytes encoded below.
		HawkOctetsStream stream = HawkOctetsStream.create(8, false);
		HawkProtocolCodec.encode(HawkProtocol.valueOf(3, body).setReserve(9), stream);
		HawkProtocolCodec.encode(HawkProtocol.valueOf(4), stream);
		// With an identify, a header is 20 bytes. The frames are 20 + 10 ("codec body") = 30 bytes
		// and 20 + 0 = 20 bytes, 50 in all. Limit 25 cuts into the first frame.
		stream.getBuffer().flip().limit(25);
		assertNull(HawkProtocolCodec.decode(stream));
		// Nothing was consumed by the partial read.
		assertEquals(25, stream.remaining());

		// 50 exposes exactly both frames, so both decode and nothing remains.
		stream.getBuffer().limit(50);
		HawkProtocol protocol = HawkProtocolCodec.decode(stream);
		assertEquals(Arrays.asList(3, 9), Arrays.asList(protocol.getType(), protocol.getReserve()));
		assertArrayEquals(body, protocol.getData());
		assertEquals(4, HawkProtocolCodec.decode(stream).getType());
		assertEquals(0, stream.remaining());

		stream.clear();
		// Five ints and a one-byte body, 21 bytes, built by hand so that decode rejects the crc.
		stream.getBuffer().putInt(0x00EFBBBF).putInt(3).putInt(1).putInt(0).putInt(12345).put((byte) 1).flip();
		try {
			HawkProtocolCodec.decode(stream);
			fail("bad crc decoded");
		} catch (HawkException e) {
			// Still 21: a failed decode consumes nothing.
			assertEquals(21, stream.remaining());
		}
	}

	/**
	 * Without an identify (the default config) the netty frame header is 16 bytes: an empty-body
	 * frame alone is decoded
	 */
	@Test
	public void nettyFrameWithoutIdentify() {
		// -1 is the no-identify setting, under which the header is 16 bytes.
		HawkProtocolManager.getInstance().setProtocolIdentify(-1);
		EmbeddedChannel channel = new EmbeddedChannel(new HawkIoEncoder(), new HawkIoDecoder());
		channel.writeOutbound(HawkProtocol.valueOf(8));
		// Feeds the encoder's output straight back into the decoder.
		channel.writeInbound(channel.<Object>readOutbound());
		assertEquals(8, channel.<HawkProtocol>readInbound().getType());
	}

	/**
	 * zlibCompress deflates the body, marks reserve with the flag, and the crc follows the new body;
	 * an empty body stays unmarked
	 */
	@Test
	public void zlibCompressMarksDeflatedBody() throws Exception {
		// 2000 identical bytes deflate well, so the data clearly changes.
		byte[] body = new byte[2000];
		Arrays.fill(body, (byte) 'z');
		HawkProtocol protocol = HawkProtocolCodec.zlibCompress(HawkProtocol.valueOf(5, body), 1);
		assertEquals(1, protocol.getReserve());
		Inflater inflater = new Inflater();
		inflater.setInput(protocol.getData());
		// Sized to the original body; inflate returning 2000 shows the whole body comes back.
		byte[] inflated = new byte[body.length];
		assertEquals(body.length, inflater.inflate(inflated));
		assertArrayEquals(body, inflated);
		// The crc must match one computed over the compressed data, not over the original body.
		assertEquals(HawkProtocol.valueOf(5, protocol.getData()).getCrc(), protocol.getCrc());

		assertEquals(0, HawkProtocolCodec.zlibCompress(HawkProtocol.valueOf(6), 1).getReserve());
	}
}
