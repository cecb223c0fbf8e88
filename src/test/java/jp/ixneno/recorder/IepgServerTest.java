/*
 * Drives the service's socket protocol on port 6667 as a client. request sends a 2-byte length,
 * native-order ints and a byte tail, then reads until the server closes. Each reply leads with one
 * byte, followed by ints and by UTF-8 strings whose byte lengths those ints give. The first setUp
 * boots one SaganoManagerStandIn that every later test reuses, and tearDown empties its
 * reservations and clears the refusal flag.
 */
package jp.ixneno.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.SaganoReserveInfo;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import jp.ixneno.standin.RecorderBox;
import jp.ixneno.standin.SaganoManagerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The iEPG client's commands on port 6667. The one server of this JVM serves the one box below. */
@RunWith(RobolectricTestRunner.class)
public class IepgServerTest {
	private static boolean sRefuseInserts = false;
	/**
	 * Static because JUnit makes a new instance for each test, while the box and its service are
	 * booted only once.
	 */
	private static SaganoManagerStandIn sBox;

	@Before
	public void setUp() throws Exception {
		if (sBox == null) {
			sBox = new SaganoManagerStandIn() {
				@Override
				public synchronized int insertReserveInfo(SaganoReserveInfo reserveInfo) {
					return sRefuseInserts ? 0 : super.insertReserveInfo(reserveInfo);
				}
			};
			RecorderBox.boot(sBox);
		}
	}

	@After
	public void tearDown() {
		sRefuseInserts = false;
		// getReserveList gives null, not an empty array, once no reservation is left.
		while (sBox.getReserveList() != null) {
			sBox.deleteReserveInfo(sBox.getReserveList()[0]);
		}
	}

	/** Sends one request (2-byte length, then the ints and the tail) and returns the whole reply. */
	static ByteBuffer request(byte[] tail, int... ints) throws Exception {
		// For example, ints 0, 0, 1032 and no tail make 14 bytes with a length of 12, because the
		// prefix counts only what follows it.
		ByteBuffer message = ByteBuffer.allocate(2 + ints.length * 4 + tail.length).order(ByteOrder.nativeOrder());
		message.putShort((short) (message.capacity() - 2));
		for (int value : ints) {
			message.putInt(value);
		}
		message.put(tail);
		// There are 51 attempts 100 ms apart, about 5 s in all, before the ConnectException
		// reaches the test.
		for (int tries = 0; ; ++tries) {
			try (Socket socket = new Socket("127.0.0.1", 6667)) {
				socket.setSoTimeout(5000);
				socket.getOutputStream().write(message.array());
				// readAllBytes returns only once the server closes, and the 5 s timeout bounds
				// that wait; an empty buffer means the server closed without answering.
				return ByteBuffer.wrap(socket.getInputStream().readAllBytes()).order(ByteOrder.nativeOrder());
			} catch (ConnectException e) {  // the server thread may not listen yet
				if (tries == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/**
	 * The fifth and sixth ints become the reservation's start and end time, and the last two give
	 * the byte lengths of the title and description in the tail.
	 */
	private static ByteBuffer addReservation(int channelNo, String title, String description) throws Exception {
		byte[] titleBytes = title.getBytes(StandardCharsets.UTF_8);
		byte[] descBytes = description.getBytes(StandardCharsets.UTF_8);
		ByteBuffer tail = ByteBuffer.allocate(titleBytes.length + descBytes.length).put(titleBytes).put(descBytes);
		return request(tail.array(), 1, 0, channelNo, 77, 29400000, 29400030, 2, 0, titleBytes.length, descBytes.length);
	}

	private static String string(ByteBuffer reply, int length) {
		byte[] bytes = new byte[length];
		reply.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Test
	public void channelLookupAnswersChannelNumberOrTwo() throws Exception {
		// 1032 is the service id of channel 3 in the box's table.
		ByteBuffer reply = request(new byte[0], 0, 0, 1032);
		assertEquals(0, reply.get());
		assertEquals(3, reply.getInt());
		reply = request(new byte[0], 0, 0, 9999);
		assertEquals(1, reply.remaining());
		assertEquals(2, reply.get());
	}

	@Test
	public void addReservationStoresItAndAnswersItsId() throws Exception {
		ByteBuffer reply = addReservation(1, "News", "Evening news");
		assertEquals(0, reply.get());
		SaganoReserveInfo stored = sBox.getReserveList()[0];
		assertEquals(stored.getId(), reply.getInt());
		assertEquals("News", stored.getTitle());
		assertEquals("Evening news", stored.getDescription());
		assertEquals(29400030, stored.getEndTime());

		assertEquals(2, addReservation(999, "News", "").get());
		// From here the box answers 0 to inserts, and the expected reply is 1.
		sRefuseInserts = true;
		assertEquals(1, addReservation(1, "News", "").get());
	}

	@Test
	public void deleteReservationRemovesIt() throws Exception {
		addReservation(1, "News", "Evening news");
		int id = sBox.getReserveList()[0].getId();
		// After the id come the same three ints that addReservation sent after its command.
		assertEquals(0, request(new byte[0], 2, id, 0, 1, 77).get());
		assertNull(sBox.getReserveList());
	}

	@Test
	public void listReservationsAnswersEachRecord() throws Exception {
		ByteBuffer reply = request(new byte[0], 3);
		assertEquals(0, reply.get());
		assertEquals(0, reply.getInt());

		int id = addReservation(1, "News", "Evening news").position(1).getInt();
		reply = request(new byte[0], 3);
		assertEquals(0, reply.get());
		assertEquals(1, reply.getInt());
		// The expected value is taken before getInt runs, so the record's length must equal
		// everything after that int.
		assertEquals(reply.remaining() - 4, reply.getInt());
		// The record holds 11 ints, then three strings whose byte lengths are ints 8, 9 and 10.
		int[] ints = new int[11];
		for (int i = 0; i < ints.length; ++i) {
			ints[i] = reply.getInt();
		}
		assertEquals(id, ints[0]);
		assertEquals(1, ints[2]);
		assertEquals(77, ints[3]);
		assertEquals(29400000, ints[4]);
		// The request sent no channel name; GR 1 is the box's name for channel 1.
		assertEquals("GR 1", string(reply, ints[8]));
		assertEquals("News", string(reply, ints[9]));
		assertEquals("Evening news", string(reply, ints[10]));
	}

	@Test
	public void requestCutShortEndsOnlyThatClient() throws Exception {
		// A bare zero length and a request cut off after two ints each get the connection closed
		// with no reply bytes.
		assertEquals(0, request(new byte[0]).remaining());
		assertEquals(0, request(new byte[0], 1, 0).remaining());
		new Socket("127.0.0.1", 6667).close();
		// The server still answers after those two requests and a client that sent nothing.
		assertEquals(3, request(new byte[0], 0, 0, 1032).position(1).getInt());
	}

	@Test
	public void otherCommandAnswersFive() throws Exception {
		ByteBuffer reply = request(new byte[0], 9);
		assertEquals(1, reply.remaining());
		assertEquals(5, reply.get());
	}
}
