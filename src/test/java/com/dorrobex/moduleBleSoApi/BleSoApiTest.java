/*
 * Drives the BLE module through its synchronous entry points on a Robolectric host, and checks the
 * order and bodies of the messages it replies with for scale, blood-meter and glucose-meter
 * searches, connections, auto-starts, permission requests and stops. System properties set at the
 * start of each test decide which devices a search finds and what they report. Each test calls an
 * entry point, lets the host run for a stretch of time, then reads host.replies through types()
 * and body(). tearDown calls all three stops and clears every property, so no connection, scan or
 * device carries over into the next test.
 */
package com.dorrobex.moduleBleSoApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.uzmap.pkg.uzcore.Host;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleSoApiTest {

	/**
	 * Every property a test may set; tearDown clears each one, so a device described for one test
	 * cannot show up in the next.
	 */
	private static final String[] SETTINGS = {"scale.weight", "scale.model", "bloodmeter.results", "glucose.value", "glucose.type"};
	/**
	 * The scale's JSON exactly as the module reports it, key order included, because the tests
	 * compare it as a string.
	 */
	private static final String SCALE = "{\"name\":\"Scale-M1\",\"address\":\"A4:C1:38:5C:00:01\"}";

	private Host host;
	private UZModule module;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// The module is looked up on the host by class name, and every call below goes through the
		// host with this handle.
		module = host.module(BleSoApi.class.getName());
	}

	/** The helpers and the stack are singletons: leave nothing connected or scanning for the next test. */
	@After
	public void tearDown() throws Exception {
		// All three stop calls run even when a test used only one device kind; as
		// stopDisconnectsTheScaleOnce shows, stopping an idle helper still answers SUCCESS.
		for (String stop : new String[]{"stopBleSo_sync", "stopXzBleSo_sync", "stopXtBleSo_sync"}) {
			host.call(module, stop, new JSONObject());
		}
		// Gives the stops time to send their disconnects before the properties that describe the
		// devices are removed.
		host.run(500);
		for (String setting : SETTINGS) {
			System.clearProperty(setting);
		}
	}

	/**
	 * Grants the location and Bluetooth permissions up front, so auto-start searches at once
	 * instead of answering WAIT and opening the permission screen.
	 */
	private void grantAll() {
		shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH);
	}

	/**
	 * Collects msgType from each reply in arrival order; the list's toString gives the "[A, B]"
	 * form the assertions compare. The lock on host.replies lets replies be added while this
	 * reads.
	 */
	private List<String> types() throws Exception {
		List<String> types = new ArrayList<>();
		synchronized (host.replies) {
			for (JSONObject reply : host.replies) {
				types.add(reply.getString("msgType"));
			}
		}
		return types;
	}

	/**
	 * Returns the body of the first reply of the given type only, so when two replies share a type
	 * the later one is not seen here; the N1 test indexes host.replies for that reason.
	 */
	private JSONObject body(String type) throws Exception {
		synchronized (host.replies) {
			for (JSONObject reply : host.replies) {
				if (reply.getString("msgType").equals(type)) {
					return reply.getJSONObject("msgBody");
				}
			}
		}
		// The failure names the missing type and dumps every reply, to show what arrived instead.
		throw new AssertionError("no " + type + " in " + host.replies);
	}

	/** The blood meter's record is complete after 2 s of quiet in real time: wait for it. */
	private void awaitReply(String type) throws Exception {
		// Polls at most 80 times, each round 100 ms of real sleep plus 100 ms of host time, so
		// about 8 s of real time at most. It returns quietly on timeout, and the caller's next
		// assertion then fails.
		for (int i = 0; i < 80 && !types().contains(type); i++) {
			Thread.sleep(100);
			host.run(100);
		}
	}

	private static JSONObject user(String trueName, String age, String height, String sex) throws Exception {
		// User fields are all strings; sex goes in as a Chinese word and comes back as a number, 0
		// for 男 and 1 for 女, as the scale tests check.
		return new JSONObject().put("trueName", trueName).put("age", age).put("height", height).put("sex", sex);
	}

	@Test
	public void scaleSearchReportsEachScaleAndTheEnd() throws Exception {
		// Three kinds of device are described, but the scale search must report only the scale.
		System.setProperty("scale.weight", "60");
		System.setProperty("bloodmeter.results", "CHOL:180 mg/dL");
		System.setProperty("glucose.value", "100");
		JSONObject result = host.call(module, "bleSeach_sync", new JSONObject());
		assertEquals("{\"result\":\"SUCCESS\",\"resultMsg\":\"操作成功\"}", result.toString());
		// 4000 ms of host time covers the whole search, up to its finished message.
		host.run(4000);

		assertEquals("[BLE_SO_SEARCH_RESULT, BLE_SO_SEARCH_FINISHED]", types().toString());
		assertEquals(SCALE, body("BLE_SO_SEARCH_RESULT").getJSONObject("addBleDevice").toString());
		assertEquals("[" + SCALE + "]", body("BLE_SO_SEARCH_FINISHED").getJSONArray("bleDeviceList").toString());
		// The flag is 1 here, with one device in the list, and 0 in the next test, where the list
		// is empty.
		assertEquals(1, body("BLE_SO_SEARCH_FINISHED").getInt("findBleDeviceFlag"));
	}

	@Test
	public void bloodMeterSearchFindsOnlyTheBloodMeter() throws Exception {
		System.setProperty("scale.weight", "60");
		System.setProperty("bloodmeter.results", "CHOL:180 mg/dL");
		// The Xz entry points search for the blood meter; the scale described alongside it must
		// not be reported.
		assertEquals("SUCCESS", host.call(module, "bleXzSeach_sync", new JSONObject()).getString("result"));
		host.run(4000);

		assertEquals("[BLE_SO_SEARCH_RESULT, BLE_SO_SEARCH_FINISHED]", types().toString());
		assertEquals("CardioChek PA", body("BLE_SO_SEARCH_RESULT").getJSONObject("addBleDevice").getString("name"));
		assertEquals(1, body("BLE_SO_SEARCH_FINISHED").getJSONArray("bleDeviceList").length());
	}

	@Test
	public void searchWithNoMatchingDeviceEndsWithFlagZero() throws Exception {
		System.setProperty("glucose.value", "100");
		host.call(module, "bleSeach_sync", new JSONObject());
		host.run(4000);

		// With only a glucose meter present, the scale search sends no result message at all, just
		// FINISHED with flag 0 and an empty list.
		assertEquals("[BLE_SO_SEARCH_FINISHED]", types().toString());
		assertEquals(0, body("BLE_SO_SEARCH_FINISHED").getInt("findBleDeviceFlag"));
		assertEquals(0, body("BLE_SO_SEARCH_FINISHED").getJSONArray("bleDeviceList").length());
	}

	@Test
	public void connectToAFoundScaleReadsItsBodyData() throws Exception {
		System.setProperty("scale.weight", "72.5");
		host.call(module, "bleSeach_sync", new JSONObject());
		host.run(4000);
		// Drops the search replies, so the assertions below see only the connect flow.
		host.replies.clear();

		// An address the preceding search did not find is refused in the synchronous answer, and
		// no reply message follows it, as the two-message list below shows.
		JSONObject unknown = host.call(module, "bleConnectDevice_sync", new JSONObject().put("deviceAddress", "00:11:22:33:44:55"));
		assertEquals("{\"result\":\"FAIL\",\"resultMsg\":\"未能找到有效设备\"}", unknown.toString());
		// This address is the one in SCALE, the device the search found.
		JSONObject params = user("张三", "40", "180", "男").put("deviceAddress", "A4:C1:38:5C:00:01");
		assertEquals("SUCCESS", host.call(module, "bleConnectDevice_sync", params).getString("result"));
		// The connect answer and the reading both arrive within 3 s of host time.
		host.run(3000);

		assertEquals("[BLE_SO_CONNECT_RESULT, BLE_SO_READ_DATA_MSG]", types().toString());
		assertEquals(1, body("BLE_SO_CONNECT_RESULT").getInt("result"));
		assertEquals(SCALE, body("BLE_SO_CONNECT_RESULT").getJSONObject("bleDevice").toString());
		JSONObject data = body("BLE_SO_READ_DATA_MSG").getJSONObject("resultData");
		// 72.5 comes straight from the scale.weight property set above.
		assertEquals(72.5, data.getDouble("weight"), 1e-9);
		assertEquals("张三", data.getString("userName"));
		assertEquals(0, data.getInt("sex"));
		assertEquals(40, data.getInt("age"));
		assertEquals(180, data.getInt("height"));
	}

	@Test
	public void connectToAFoundBloodMeterReadsItsFields() throws Exception {
		// Each comma-separated field becomes one key, named by the text before its colon; its
		// value is the text after the colon, so "HDL:45 mg/dL" yields HDL = "45 mg/dL".
		System.setProperty("bloodmeter.results", "CHOL:180 mg/dL, HDL:45 mg/dL");
		host.call(module, "bleXzSeach_sync", new JSONObject());
		host.run(4000);
		host.replies.clear();

		JSONObject params = new JSONObject().put("deviceAddress", "A4:C1:38:5C:00:02");
		assertEquals("SUCCESS", host.call(module, "bleConnectXzDevice_sync", params).getString("result"));
		host.run(2000);
		// Host time alone does not complete the blood meter's record, hence the real-time wait
		// after the 2 s run.
		awaitReply("BLE_SO_READ_DATA_MSG");

		assertEquals("[BLE_SO_CONNECT_RESULT, BLE_SO_READ_DATA_MSG]", types().toString());
		JSONObject data = body("BLE_SO_READ_DATA_MSG").getJSONObject("resultData");
		// Besides the configured fields, the record carries fixed ones and the time of
		// measurement; TIME and DATE follow the clock, so only their format is checked.
		assertEquals("血液检测", data.getString("TEST_RESULT"));
		assertEquals("0001", data.getString("BATCH_NO"));
		assertEquals("180 mg/dL", data.getString("CHOL"));
		assertEquals("45 mg/dL", data.getString("HDL"));
		assertTrue(data.getString("TIME").matches("\\d\\d:\\d\\d"));
		assertTrue(data.getString("DATE").matches("\\d{4}-\\d\\d-\\d\\d"));
		assertTrue(data.has("SEQ_NO"));
	}

	@Test
	public void autoStartConnectsTheFirstScaleAndReportsTheWomansBodyData() throws Exception {
		System.setProperty("scale.weight", "60");
		grantAll();
		// With permissions granted, one auto-start call runs search, finish, connect and read in
		// that order.
		JSONObject result = host.call(module, "autoStartBleSo_sync", user("李四", "30", "165", "女"));
		assertEquals("{\"result\":\"SUCCESS\",\"resultMsg\":\"操作成功\"}", result.toString());
		host.run(3000);

		assertEquals("[BLE_SO_SEARCH_RESULT, BLE_SO_SEARCH_FINISHED, BLE_SO_CONNECT_RESULT, BLE_SO_READ_DATA_MSG]",
				types().toString());
		JSONObject data = body("BLE_SO_READ_DATA_MSG").getJSONObject("resultData");
		assertEquals("李四", data.getString("userName"));
		assertEquals(1, data.getInt("sex"));
		assertEquals(60.0, data.getDouble("weight"), 1e-9);
		assertEquals(165, data.getInt("height"));
	}

	@Test
	public void n1ScaleReportsEveryMeasurementOfAConnection() throws Exception {
		// With model N1, each comma-separated weight arrives as its own read message on the same
		// connection, in the order given.
		System.setProperty("scale.weight", "61.5, 80.2");
		System.setProperty("scale.model", "N1");
		grantAll();
		host.call(module, "autoStartBleSo_sync", new JSONObject());
		host.run(5000);

		assertEquals("[BLE_SO_SEARCH_RESULT, BLE_SO_SEARCH_FINISHED, BLE_SO_CONNECT_RESULT, BLE_SO_READ_DATA_MSG, BLE_SO_READ_DATA_MSG]",
				types().toString());
		// Indexes 3 and 4 are the two readings that follow search result, finished and connect.
		assertEquals(61.5, host.replies.get(3).getJSONObject("msgBody").getJSONObject("resultData").getDouble("weight"), 1e-9);
		assertEquals(80.2, host.replies.get(4).getJSONObject("msgBody").getJSONObject("resultData").getDouble("weight"), 1e-9);
	}

	@Test
	public void rejectedScaleReadingIsReportedAsAnError() throws Exception {
		// A weight of 200 ends in an error message in place of data; the connection itself still
		// succeeds first.
		System.setProperty("scale.weight", "200");
		grantAll();
		host.call(module, "autoStartBleSo_sync", new JSONObject());
		host.run(3000);

		assertEquals("[BLE_SO_SEARCH_RESULT, BLE_SO_SEARCH_FINISHED, BLE_SO_CONNECT_RESULT, BLE_SO_ERROR_MSG]", types().toString());
		assertEquals("测试失败", body("BLE_SO_ERROR_MSG").getString("errNsg"));
	}

	@Test
	public void autoStartBloodMeterReportsItsFields() throws Exception {
		System.setProperty("bloodmeter.results", "TRIG:150 mg/dL");
		grantAll();
		assertEquals("SUCCESS", host.call(module, "autoStartXzBleSo_sync", new JSONObject()).getString("result"));
		host.run(2000);
		awaitReply("BLE_SO_READ_DATA_MSG");

		assertEquals("[BLE_SO_SEARCH_RESULT, BLE_SO_SEARCH_FINISHED, BLE_SO_CONNECT_RESULT, BLE_SO_READ_DATA_MSG]",
				types().toString());
		assertEquals("150 mg/dL", body("BLE_SO_READ_DATA_MSG").getJSONObject("resultData").getString("TRIG"));
		// The read message carries the connected device as well as the measured fields.
		assertEquals("CardioChek PA", body("BLE_SO_READ_DATA_MSG").getJSONObject("bleDevice").getString("name"));
	}

	@Test
	public void autoStartGlucoseMeterReportsItsValueAndDisconnects() throws Exception {
		// The value is reported with six decimals (5.2 becomes "5.200000"), and type NS brings its
		// own description text.
		System.setProperty("glucose.value", "5.2");
		System.setProperty("glucose.type", "NS");
		grantAll();
		assertEquals("SUCCESS", host.call(module, "autoStartXtBleSo_sync", new JSONObject()).getString("result"));
		host.run(3000);

		// Unlike the scale and the blood meter, the glucose meter disconnects after its reading
		// with no stop call, so DISCONNECT ends the list.
		assertEquals("[BLE_SO_SEARCH_RESULT, BLE_SO_SEARCH_FINISHED, BLE_SO_CONNECT_RESULT, BLE_SO_READ_DATA_MSG, BLE_SO_DISCONNECT]",
				types().toString());
		JSONObject data = body("BLE_SO_READ_DATA_MSG").getJSONObject("resultData");
		assertEquals("NS", data.getString("dataType"));
		assertEquals("5.200000", data.getString("dataValue"));
		assertEquals("尿酸", data.getString("dataDesc"));
		assertEquals("BeneCheck PLUS", body("BLE_SO_DISCONNECT").getJSONObject("bleDevice").getString("name"));
	}

	@Test
	public void autoStartWithoutPermissionsAsksThenMeasures() throws Exception {
		System.setProperty("scale.weight", "60");
		JSONObject result = host.call(module, "autoStartBleSo_sync", new JSONObject());
		// Without permissions the call answers WAIT at once and starts CheckPermissionActivity for
		// a result.
		assertEquals("{\"result\":\"WAIT\",\"resultMsg\":\"没有权限,授权中\"}", result.toString());
		assertEquals(CheckPermissionActivity.class.getName(),
				shadowOf(host.activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
		// Once the screen grants, the permission reply comes first and the measurement continues
		// without a second call.
		host.run(3000);

		assertEquals("[BLE_REQUEST_PERMISSION, BLE_SO_SEARCH_RESULT, BLE_SO_SEARCH_FINISHED, BLE_SO_CONNECT_RESULT, BLE_SO_READ_DATA_MSG]",
				types().toString());
		// The permission reply carries its outcome in a top-level result field, not in a msgBody.
		assertEquals("SUCCESS", host.replies.get(0).getString("result"));
		// what the screen granted is enough for the next measurement
		assertEquals("SUCCESS", host.call(module, "autoStartBleSo_sync", new JSONObject()).getString("result"));
	}

	@Test
	public void refusedPermissionsAreReportedAndNothingIsSearched() throws Exception {
		System.setProperty("scale.weight", "60");
		// With grant off, the permission screen refuses, so the flow stops after a single FAIL
		// reply and nothing is searched.
		host.grant = false;
		assertEquals("WAIT", host.call(module, "autoStartBleSo_sync", new JSONObject()).getString("result"));
		host.run(4000);

		assertEquals("[BLE_REQUEST_PERMISSION]", types().toString());
		assertEquals("FAIL", host.replies.get(0).getString("result"));
	}

	@Test
	public void stopDisconnectsTheScaleOnce() throws Exception {
		System.setProperty("scale.weight", "60");
		grantAll();
		host.call(module, "autoStartBleSo_sync", new JSONObject());
		host.run(3000);
		host.replies.clear();

		assertEquals("{\"result\":\"SUCCESS\",\"resultMsg\":\"操作成功\"}", host.call(module, "stopBleSo_sync", new JSONObject()).toString());
		host.run(500);
		assertEquals("[BLE_SO_DISCONNECT]", types().toString());
		assertEquals(SCALE, body("BLE_SO_DISCONNECT").getJSONObject("bleDevice").toString());

		// A second stop, with nothing connected, still answers SUCCESS but sends nothing new, so
		// the list still holds the single earlier disconnect.
		assertEquals("SUCCESS", host.call(module, "stopBleSo_sync", new JSONObject()).getString("result"));
		host.run(500);
		assertEquals("[BLE_SO_DISCONNECT]", types().toString());
	}

	@Test
	public void stopDisconnectsTheBloodMeter() throws Exception {
		System.setProperty("bloodmeter.results", "CHOL:180 mg/dL");
		grantAll();
		host.call(module, "autoStartXzBleSo_sync", new JSONObject());
		// A short run, enough to leave the blood meter connected; its replies so far are dropped,
		// so only the stop's own message is counted.
		host.run(700);
		host.replies.clear();

		assertEquals("SUCCESS", host.call(module, "stopXzBleSo_sync", new JSONObject()).getString("result"));
		host.run(500);
		assertEquals("[BLE_SO_DISCONNECT]", types().toString());
	}

	@Test
	public void stopDuringAGlucoseSearchEndsItWithNoDisconnect() throws Exception {
		// No glucose property is set, so the search finds nothing; stopping 1 s in ends it with
		// FINISHED and, with no connection made, no DISCONNECT.
		grantAll();
		host.call(module, "autoStartXtBleSo_sync", new JSONObject());
		host.run(1000);

		assertEquals("SUCCESS", host.call(module, "stopXtBleSo_sync", new JSONObject()).getString("result"));
		host.run(3000);
		assertEquals("[BLE_SO_SEARCH_FINISHED]", types().toString());
	}

	@Test
	public void permissionScreenAnswersSuccessOrFail() {
		// One shared check of the permission screen, given this package's activity class.
		jp.co.ixdadex.healthcare.sampleapps.ble.CheckPermissionActivityTest.answersSuccessOrFail(CheckPermissionActivity.class);
	}
}
