/*
 * Checks the oximeter module's bind and connect entry points on a Robolectric host. setUp
 * describes one oximeter with two readings through a system property, which tearDown clears.
 * types() reduces each reply to msgType:result, so a single list comparison covers both the order
 * and the outcome of every reply.
 */
package com.dorrobex.moduleoxywatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.util.Log;

import com.uzmap.pkg.uzcore.Host;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiOxyWatchTest {

	private Host host;
	private UZModule module;

	@Before
	public void setUp() throws Exception {
		// Each slash pair becomes one test-data reply, in order: "98/72" gives sp 98 and pr 72.
		System.setProperty("oximeter.readings", "98/72,95/81");
		host = new Host();
		module = host.module(ApiOxyWatch.class.getName());
	}

	@After
	public void tearDown() {
		System.clearProperty("oximeter.readings");
	}

	private void grantAll() {
		shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH);
	}

	private List<String> types() throws Exception {
		List<String> types = new ArrayList<>();
		for (JSONObject reply : host.replies) {
			types.add(reply.getString("msgType") + ":" + reply.getString("result"));
		}
		return types;
	}

	@Test
	public void bindReportsTheDeviceAndItsReadings() throws Exception {
		grantAll();
		assertEquals("SUCCESS", host.call(module, "bindDevice_sync", new JSONObject()).getString("result"));
		host.run(4000);

		assertEquals("[BLE_OXY_BIND_RESULT:SUCCESS, BLE_OXY_TEST_DATA:SUCCESS, BLE_OXY_TEST_DATA:SUCCESS]", types().toString());
		// The bind reply names the found device in its resultMsg, after the success text.
		assertEquals("搜索成功:C208S", host.replies.get(0).getString("resultMsg"));
		assertEquals("{\"sp\":98,\"pr\":72}", host.replies.get(1).getJSONObject("msgBody").toString());
		assertEquals("{\"sp\":95,\"pr\":81}", host.replies.get(2).getJSONObject("msgBody").toString());
	}

	@Test
	public void bindWithNoOximeterAroundFails() throws Exception {
		// With the property cleared no oximeter answers, so bind fails and no data follows.
		System.clearProperty("oximeter.readings");
		grantAll();
		host.call(module, "bindDevice_sync", new JSONObject());
		host.run(2000);

		assertEquals("[BLE_OXY_BIND_RESULT:FAIL]", types().toString());
	}

	@Test
	public void bindWithoutPermissionsAsksForThemFirst() throws Exception {
		// Without permissions, bind answers WAIT and starts CheckPermissionActivity; once the
		// screen grants, the bind goes on without another call.
		assertEquals("WAIT", host.call(module, "bindDevice_sync", new JSONObject()).getString("result"));
		assertEquals(CheckPermissionActivity.class.getName(),
				shadowOf(host.activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
		host.run(4000);

		assertEquals("[BLE_REQUEST_PERMISSION:SUCCESS, BLE_OXY_BIND_RESULT:SUCCESS, BLE_OXY_TEST_DATA:SUCCESS, BLE_OXY_TEST_DATA:SUCCESS]",
				types().toString());
		// what the screen granted is enough for the next bind
		assertEquals("SUCCESS", host.call(module, "bindDevice_sync", new JSONObject()).getString("result"));
	}

	@Test
	public void refusedPermissionsAreReportedAndNothingIsBound() throws Exception {
		// With grant off, the permission screen refuses, so no bind ever happens.
		host.grant = false;
		host.call(module, "bindDevice_sync", new JSONObject());
		host.run(4000);

		assertEquals("[BLE_REQUEST_PERMISSION:FAIL]", types().toString());
		// A refused bind leaves nothing bound, so a later connect fails.
		assertEquals("FAIL", host.call(module, "connectDevice_sync", new JSONObject()).getString("result"));
	}

	@Test
	public void connectNeedsABoundDevice() throws Exception {
		// Before any bind, connect is refused in its synchronous answer.
		assertEquals("FAIL", host.call(module, "connectDevice_sync", new JSONObject()).getString("result"));

		grantAll();
		host.call(module, "bindDevice_sync", new JSONObject());
		host.run(1000);
		// Clears the log, so only messages logged after the connect call are searched.
		ShadowLog.clear();
		assertEquals("SUCCESS", host.call(module, "connectDevice_sync", new JSONObject()).getString("result"));
		host.run(1000);

		boolean connected = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ApiOxyWatch")) {
			// The connection is checked through the module's INFO log under its tag; any one
			// matching line is enough.
			connected |= item.type == Log.INFO && item.msg.equals("C208S连接成功");
		}
		assertTrue(connected);
	}

	@Test
	public void permissionScreenAnswersSuccessOrFail() {
		jp.co.ixdadex.healthcare.sampleapps.ble.CheckPermissionActivityTest.answersSuccessOrFail(CheckPermissionActivity.class);
	}
}
