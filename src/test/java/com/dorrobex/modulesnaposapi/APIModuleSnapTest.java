/*
 * Runs the ECG module end to end on a Robolectric host with native graphics: a local cloud server
 * whose address reaches the API client through a system property, the module started by JSON
 * calls, and its activities and fragments driven by clicks. The SDK works on its own threads, so
 * most steps wait in real time through waitFor, which runs the host's looper in 20 ms slices and
 * fails after 20 s. Shared singletons (the API helper, MainActivity.instance, the display mode and
 * the preferences) are reset in setUp and tearDown, so no login, connection or setting carries
 * over between tests.
 */
package com.dorrobex.modulesnaposapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calnenex.osdk.EcgOpenApiHelper;
import com.calnenex.osdk.Osdk;
import com.calnenex.osdk.beans.RegisterErr;
import com.calnenex.device.DeviceHelper;
import com.calnenex.osdk.connection.DeviceConnector;
import com.calnenex.osdk.beans.RegisterInfo;
import com.calnenex.osdk.net.api.client.ApiClient;
import com.dorrobex.modulesnaposapi.fragment.CollectPager;
import com.dorrobex.modulesnaposapi.fragment.SettingFragment;
import com.dorrobex.modulesnaposapi.ui.MainActivity;
import com.dorrobex.modulesnaposapi.ui.widget.ScreenSlipView;
import com.dorrobex.modulesnaposapi.utils.EcgDataSource;
import com.dorrobex.modulesnaposapi.utils.EcgFile;
import com.dorrobex.modulesnaposapi.utils.EcgPicHelper;
import com.dorrobex.modulesnaposapi.utils.Preference;
import com.dallatec.device.BluetoothRecorder;
import com.uzmap.pkg.uzcore.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import cloud.OsdkCloud;

/** The ECG module as JavaScript starts it, with its screens, against the cloud stand-in and the demo recorder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class APIModuleSnapTest {
	private OsdkCloud cloud;
	private Host host;
	private APIModuleSnap module;

	@Before
	public void setUp() throws Exception {
		// The server is built with 0, and its actual port is read back with getPort for the base
		// URL.
		cloud = new OsdkCloud(0);
		cloud.start();
		System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + cloud.getPort());
		host = new Host();
		module = (APIModuleSnap) host.module(APIModuleSnap.class.getName());
		// The module's static context is set to the host activity before any call is made.
		APIModuleSnap.mAppContext = host.activity;
		// Preferences outlive a test; clearing them restores the defaults, such as the 30 s record
		// mode the settings test expects.
		Preference.getInstance().clearAll();
	}

	@After
	public void tearDown() throws Exception {
		// Closes the connection and ends the SDK, then clears the static main screen and returns
		// to display mode 0, so the next openMain waits for a newly created MainActivity.
		EcgOpenApiHelper.getInstance().close();
		EcgOpenApiHelper.getInstance().finishSdk();
		MainActivity.instance = null;
		DeviceHelper.getInstance().setDisplayMode(0);
		cloud.stop();
	}

	/** Runs the main looper until done, as long as 20 s in real time, for the SDK's threads. */
	private void waitFor(BooleanSupplier done) throws Exception {
		// Checks done first, then the deadline, then runs 20 ms of looper and sleeps 20 ms of real
		// time, so a condition already true costs no time.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			host.run(20);
		}
	}

	/** Lets a second of real time pass, for what should not happen. */
	private void settle() throws Exception {
		long end = System.currentTimeMillis() + 1000;
		// Used after a call that should change nothing, so late effects have time to show before
		// the assertion.
		waitFor(() -> System.currentTimeMillis() > end);
	}

	private List<String> screens() {
		List<String> names = new ArrayList<>();
		for (Activity screen : host.screens) {
			names.add(screen.getClass().getSimpleName());
		}
		return names;
	}

	/**
	 * Registers through the SDK directly and waits for its callback; a failure puts the error
	 * message in done, which then fails the comparison with "[ok]".
	 */
	private void register(String name, String password) throws Exception {
		RegisterInfo user = Osdk.user(name, password);
		final List<String> done = new ArrayList<>();
		EcgOpenApiHelper.getInstance().registerUser(user, new com.calnenex.osdk.EcgOpenApiCallback.RegisterCallback() {
			@Override public void registerOk() { done.add("ok"); }
			@Override public void registerFailed(RegisterErr err) { done.add(err.getMsg()); }
		});
		waitFor(() -> !done.isEmpty());
		assertEquals("[ok]", done.toString());
	}

	private JSONObject start(String userName, String password) throws Exception {
		// The JSON startSnapOS takes: credentials plus the profile the module keeps in its static
		// fields, trueName among them.
		return new JSONObject().put("USERNAME", userName).put("PASSWORD", password)
				.put("TRUENAME", "张三").put("SEX", "男").put("AGE", "40");
	}

	@Test
	public void showAlertAnswersOk() throws Exception {
		host.call(module, "showAlert", new JSONObject().put("msg", "你好"));
		host.run(200);
		assertEquals("[{\"buttonIndex\":1}]", host.replies.toString());
	}

	@Test
	public void startSnapOSLogsInAndOpensTheMainScreenOnce() throws Exception {
		// The user is not registered yet, so the login fails and the login screen opens.
		host.call(module, "startSnapOS", start("wang", "secret"));
		waitFor(() -> !host.screens.isEmpty());
		assertEquals("[LoginActivity]", screens().toString());

		register("wang", "secret");
		// After registering, the same call logs in and opens MainActivity; the next call, with
		// empty JSON, opens no second main screen.
		host.call(module, "startSnapOS", start("wang", "secret"));
		waitFor(() -> host.screens.size() == 2);
		host.call(module, "startSnapOS", new JSONObject());
		settle();
		assertEquals("[LoginActivity, MainActivity]", screens().toString());
		assertEquals("张三", APIModuleSnap.trueName);
	}

	private Activity screen(String name) {
		// Searches newest first, so the most recently opened screen of that name wins.
		for (int i = host.screens.size() - 1; i >= 0; i--) {
			if (host.screens.get(i).getClass().getName().endsWith(name)) {
				return host.screens.get(i);
			}
		}
		throw new AssertionError(name + " not open: " + screens());
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Clicks and waits for the toast that answers. */
	private String toastAfter(View view) throws Exception {
		// Resetting first makes waitFor wait for the toast this click produces, not an earlier
		// one.
		ShadowToast.reset();
		view.performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void theLoginScreensLogInAndTheRegisterScreenSaysWhatItRefuses() throws Exception {
		host.call(module, "startSnapOS", start("zhao", "pw1234"));
		waitFor(() -> !host.screens.isEmpty());
		Activity login = screen("ui.LoginActivity");
		login.findViewById(R.id.btn_register).performClick();
		waitFor(() -> host.screens.size() == 2);
		Activity register = screen("RegisterActivity");
		// Each bad field is fixed in turn, so each toast shows the next check the register screen
		// makes: matching passwords, user name, phone or email, age from 0 to 120, and then sex.
		type(register, R.id.edt_pwd, "pw1234");
		type(register, R.id.edt_confirm_pwd, "pw12345");
		View ok = register.findViewById(R.id.btn_register);
		assertEquals("两次输入的密码不一致", toastAfter(ok));
		type(register, R.id.edt_confirm_pwd, "pw1234");
		assertEquals("用户名为空或长度超过32位", toastAfter(ok));
		type(register, R.id.edt_account, "zhao");
		type(register, R.id.edt_phone, "12345");
		assertEquals("手机号格式不对", toastAfter(ok));
		// "12345" fails as a phone number and "zhao@" as an email, so this one field accepts
		// either.
		type(register, R.id.edt_phone, "zhao@");
		assertEquals("email格式不对 或 长度超过32位", toastAfter(ok));
		type(register, R.id.edt_phone, "zhao@example.com");
		type(register, R.id.edt_age, "130");
		assertEquals("年龄必须在0-120范围之内", toastAfter(ok));
		type(register, R.id.edt_age, "40");
		type(register, R.id.edt_sex, "x");
		assertEquals("性别只能是 男（1） 或 女（2）", toastAfter(ok));
		type(register, R.id.edt_sex, "女");
		assertEquals("注册成功", toastAfter(ok));
		assertTrue(register.isFinishing());

		// The first login screen logs in the new user; a wrong password is refused first.
		type(login, R.id.edt_account, "zhao");
		type(login, R.id.edt_pwd, "wrong");
		assertEquals("登录失败：用户名或密码错误", toastAfter(login.findViewById(R.id.btn_login)));
		type(login, R.id.edt_pwd, "pw1234");
		assertEquals("登录成功", toastAfter(login.findViewById(R.id.btn_login)));
		waitFor(() -> screens().contains("MainActivity"));
		assertTrue(login.isFinishing());

		// the second login screen, on the same layout, opens no second main screen
		Activity demo = Robolectric.buildActivity(com.calnenex.osdk.demo.ui.LoginActivity.class).setup().get();
		type(demo, R.id.edt_account, "zhao");
		type(demo, R.id.edt_pwd, "pw1234");
		assertEquals("登录成功", toastAfter(demo.findViewById(R.id.btn_login)));
		settle();
		assertEquals("[LoginActivity, RegisterActivity, MainActivity]", screens().toString());
		assertTrue(demo.isFinishing());
	}

	/** Starts the module with a registered user: the main screen, on the collect tab. */
	private MainActivity openMain() throws Exception {
		// The SDK is set up with app credentials before register, which goes through it.
		EcgOpenApiHelper.getInstance().initOsdk(host.activity, "app-id", "app-secret");
		register("wang", "secret");
		host.call(module, "startSnapOS", start("wang", "secret"));
		// MainActivity sets the static instance when it is created; waiting on that field avoids
		// racing the login.
		waitFor(() -> MainActivity.instance != null);
		return MainActivity.instance;
	}

	private static Fragment settings(MainActivity main) {
		for (Fragment fragment : main.getFragmentManager().getFragments()) {
			if (fragment instanceof SettingFragment) {
				return fragment;
			}
		}
		throw new AssertionError("no settings tab");
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void theTabsSwitchAndReviewIsRefusedWhileRecording() throws Exception {
		MainActivity main = openMain();
		Fragment collect = main.getCollectFragment();
		assertTrue(collect.isVisible());
		main.findViewById(R.id.rb_review).performClick();
		host.run(100);
		assertTrue(main.getReviewFragment().isVisible());
		assertFalse(collect.isVisible());
		View review = main.getReviewFragment().getView();
		// The review tab loads the bundled sample file on its own, and shows 10 as its length.
		waitFor(() -> "加载成功".equals(text(review, R.id.tv_file_status)));
		assertEquals("assets/60hr500hz1mv.ecg", text(review, R.id.tv_file_name));
		assertEquals("10", text(review, R.id.tv_record_length));
		main.findViewById(R.id.rb_setting).performClick();
		host.run(100);
		assertFalse(main.getReviewFragment().isVisible());
		assertTrue(settings(main).isVisible());

		main.findViewById(R.id.rb_collect).performClick();
		DeviceHelper.getInstance().setDisplayMode(1); // the demo recorder, not the Bluetooth default
		EcgOpenApiHelper.getInstance().connectBluetooth("00:11:22:33:44:55", 1);
		waitFor(DeviceConnector::isEcgReceiving);
		collect.getView().findViewById(R.id.tv_start_record).performClick();
		// Recording begins after a delay, so the review click is tried only once it is running.
		waitFor(() -> EcgOpenApiHelper.getInstance().isRunningRecord());
		// While recording, the review click is refused with a toast, the collect tab stays visible
		// and the review button stays unchecked.
		assertEquals("正在记录中，请等待记录完成后再操作", toastAfter(main.findViewById(R.id.rb_review)));
		assertTrue(collect.isVisible());
		assertFalse(((RadioButton) main.findViewById(R.id.rb_review)).isChecked());
	}

	@Test
	public void aRecreatedMainScreenKeepsItsTabs() throws Exception {
		openMain();
		// A second MainActivity built apart from the login flow, so that recreate() runs the
		// restore path.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.rb_review).performClick();
		host.run(100);
		// After recreate the review tab is still the one shown, and the fragment manager holds
		// exactly two fragments, not new copies beside the restored ones.
		MainActivity main = controller.recreate().get();
		host.run(100);
		assertTrue(main.getReviewFragment().isVisible());
		assertFalse(main.getCollectFragment().isVisible());
		assertEquals(2, main.getFragmentManager().getFragments().size());
		main.findViewById(R.id.rb_collect).performClick();
		host.run(100);
		assertTrue(main.getCollectFragment().isVisible());
		assertFalse(main.getReviewFragment().isVisible());
	}

	@Test
	public void theDeviceListFindsTheRecorderAndTheCollectTabConnectsIt() throws Exception {
		// The device list shows this recorder; its name and address are checked in the row below,
		// its serial in the status, and its rate of 60 beats a minute in the heart-rate text.
		BluetoothRecorder recorder = new BluetoothRecorder("B0900001", "ECG-B0900001", "00:1B:10:09:00:01", 60, "B1.02");
		MainActivity main = openMain();
		View collect = main.getCollectFragment().getView();
		collect.findViewById(R.id.tv_connect).performClick();
		waitFor(() -> screens().contains("BluetoothDeviceListActivity"));
		Activity list = screen("BluetoothDeviceListActivity");
		ListView devices = list.findViewById(R.id.lv_device);
		waitFor(() -> devices.getAdapter().getCount() == 1);
		// Measuring and laying out the list creates its row views, which getChildAt needs.
		devices.measure(0, 0);
		devices.layout(0, 0, 480, 800);
		assertEquals("00:1B:10:09:00:01", text(devices.getChildAt(0), R.id.address));
		assertEquals("ECG-B0900001", text(devices.getChildAt(0), R.id.name));
		// Picking the row connects the recorder and finishes the list screen.
		devices.performItemClick(devices.getChildAt(0), 0, 0);
		waitFor(() -> text(collect, R.id.tv_device_status).startsWith("设备号:B0900001"));
		// the picked recorder answers the connection: 60 beats a minute
		waitFor(() -> text(collect, R.id.tv_hr).matches("5[8-9]|6[0-2]") && text(collect, R.id.tv_rr).matches("9[5-9][0-9]|10[0-4][0-9]"));
		// Speed and gain show their defaults once connected: 25 mm/s and 10 mm/mV.
		assertEquals("走速25.0 mm/s", text(collect, R.id.tv_speed));
		assertEquals("增益10.0 mm/mV", text(collect, R.id.tv_gain));
		assertTrue(DeviceConnector.isEcgReceiving());
		assertTrue(list.isFinishing());
	}

	/** Connects the demo recorder from the collect tab as a saved device would. */
	private View connect(MainActivity main) throws Exception {
		DeviceHelper.getInstance().setDisplayMode(1); // the demo recorder, not the Bluetooth default
		EcgOpenApiHelper.getInstance().connectBluetooth("00:11:22:33:44:55", 1);
		View collect = main.getCollectFragment().getView();
		// The status line starts with the device serial once connected; data must also be flowing
		// before recording can be tried.
		waitFor(() -> text(collect, R.id.tv_device_status).startsWith("设备号:"));
		waitFor(DeviceConnector::isEcgReceiving);
		return collect;
	}

	@Test
	public void theCollectPagerShowsTheConnectedRecorder() throws Exception {
		MainActivity main = openMain();
		connect(main);
		// A pager built after connecting shows the recorder's serial at once and follows its heart
		// rate, 70 to 74 for this recorder.
		View pager = new CollectPager(main, null);
		assertEquals("设备号:H10000000001", text(pager, R.id.tv_device_status));
		waitFor(() -> text(pager, R.id.tv_hr).matches("7[0-4]"));
	}

	/** The heart rate, 50 to 100, with which the report picture of the data is the one in the file. */
	private static String heartRateOn(File png, EcgDataSource data) throws Exception {
		byte[] bytes = Files.readAllBytes(png.toPath());
		Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// Tries each rate from 50 to 100, redrawing the record with the module's profile and the
		// record's start time and sample rate; the first rate whose drawing equals the file pixel
		// for pixel is returned, and "none" if no rate matches.
		for (int hr = 50; hr <= 100; hr++) {
			EcgPicHelper helper = new EcgPicHelper(150);
			// The time text must match the picture's header exactly, or sameAs fails for every
			// rate.
			helper.measureTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(data.getDataStartTime()));
			helper.ecgSampleHz = data.getSample();
			helper.name = APIModuleSnap.trueName;
			helper.gender = APIModuleSnap.sex;
			helper.age = APIModuleSnap.age;
			helper.hr = "" + hr;
			if (picture.sameAs(helper.drawEcgBitmap(data.getInterceptEcgData(0)))) {
				return helper.hr;
			}
		}
		return "none";
	}

	@Test
	public void aRecordIsSavedAsFileAndPictureAndReviewed() throws Exception {
		MainActivity main = openMain();
		Preference.getInstance().setRecordMode(0); // stopped by hand
		View collect = connect(main);
		collect.findViewById(R.id.tv_start_record).performClick();
		assertFalse(EcgOpenApiHelper.getInstance().isRunningRecord()); // the 3 s wait
		waitFor(() -> EcgOpenApiHelper.getInstance().isRunningRecord());
		// Three counted seconds ensure the saved record holds at least 3 s of data.
		waitFor(() -> text(collect, R.id.tv_counter).equals("3"));
		collect.findViewById(R.id.tv_stop_record).performClick();

		// Stopping saves the picture and sends its path as the first reply.
		waitFor(() -> !host.replies.isEmpty());
		JSONObject reply = host.replies.get(0);
		assertEquals("msg_ecg_pic_file", reply.getString("msgType"));
		File png = new File(reply.getString("msgBody"));
		assertEquals(new File(APIModuleSnap.getRootDir()), png.getParentFile());
		assertTrue(png.length() > 0);
		waitFor(() -> main.getReviewFragment().isVisible());
		View review = main.getReviewFragment().getView();
		waitFor(() -> "加载成功".equals(text(review, R.id.tv_file_status)));
		// The review tab opens the saved .ecg file, which lies next to the picture.
		File ecg = new File(text(review, R.id.tv_file_name));
		assertEquals(png.getParentFile(), ecg.getParentFile());
		assertTrue(ecg.getName().endsWith(".ecg"));
		EcgDataSource data = EcgFile.read(ecg);
		// This recorder samples at 200 Hz.
		assertEquals(200, data.getSample());
		assertTrue(data.getSeconds() >= 3);
		// The rate drawn into the picture lies in the same 70 to 74 range as the live display.
		String hr = heartRateOn(png, data);
		assertTrue(hr, hr.matches("7[0-4]"));
		assertTrue(text(review, R.id.tv_avg_hr), text(review, R.id.tv_avg_hr).matches("7[0-4]\\(bpm\\)"));
		assertTrue(text(review, R.id.tv_result_tip).startsWith("心脏节律异常风险-低"));
	}

	@Test
	public void theReviewTabPlaysSeeksLocksDrawsAndSendsTheRecord() throws Exception {
		MainActivity main = openMain();
		main.findViewById(R.id.rb_review).performClick();
		host.run(100);
		View review = main.getReviewFragment().getView();
		waitFor(() -> "加载成功".equals(text(review, R.id.tv_file_status)));
		SeekBar seek = review.findViewById(R.id.ecg_seekbar);
		// The seek bar's maximum equals the sample record's length of 10.
		assertEquals(10, seek.getMax());
		ImageView lock = review.findViewById(R.id.iv_lock);
		lock.performClick();
		// Clicking the lock switches its background to the locked icon.
		assertEquals(R.drawable.ic_lock, shadowOf(lock.getBackground()).getCreatedFromResId());

		review.findViewById(R.id.btn_generate_png).performClick();
		waitFor(() -> text(review, R.id.tv_png_path).startsWith("生成图片路径："));
		// substring(7) drops the 7-character label in front of the path.
		File png = new File(text(review, R.id.tv_png_path).substring(7));
		// The sample picture is drawn at heart rate 60.
		assertEquals("60", heartRateOn(png, EcgFile.read(main.getAssets().open("60hr500hz1mv.ecg"))));

		// the last record, as the collect tab hands it on
		File ecg = new File(APIModuleSnap.getRootDir(), "1.ecg");
		EcgFile.write(ecg, EcgFile.read(main.getAssets().open("60hr500hz1mv.ecg")));
		// The keys showReview reads: file, serial, average rate, rhythm type and percentages; with
		// these values the tip reads high risk.
		Bundle record = new Bundle();
		record.putString("ECG_FILE", ecg.getPath());
		record.putString("DEVICE_SN", "H10000000001");
		record.putInt("AVG_HR", 60);
		record.putInt("RHYTHM_TYPE", 3);
		record.putIntArray("HR_PERCENT", new int[]{100, 0, 0});
		record.putIntArray("RHYTHM_PERCENT", new int[]{70, 20, 10});
		// showReview is called from the collect tab, as it is after a recording.
		main.findViewById(R.id.rb_collect).performClick();
		host.run(100);
		main.showReview(record);
		waitFor(() -> ecg.getPath().equals(text(review, R.id.tv_file_name)));
		assertEquals("60(bpm)", text(review, R.id.tv_avg_hr));
		assertTrue(text(review, R.id.tv_result_tip).startsWith("心脏节律异常风险-高"));

		// Send, query and reply each go to the local server; the return codes and the diagnosis id
		// it gives back are checked.
		review.findViewById(R.id.btn_send).performClick();
		waitFor(() -> text(review, R.id.tv_send_result).contains("诊断ID："));
		String sent = text(review, R.id.tv_send_result);
		assertTrue(sent, sent.contains("返回码：50011"));
		// The id is the text after the 5-character label.
		String id = sent.substring(sent.indexOf("诊断ID：") + 5);
		type(main, R.id.edt_report_id, id);
		review.findViewById(R.id.btn_query).performClick();
		waitFor(() -> text(review, R.id.tv_query_result).contains("返回码："));
		assertTrue(text(review, R.id.tv_query_result).contains("返回码：60003"));
		type(main, R.id.edt_reply_report_id, id);
		type(main, R.id.edt_reply_content, "窦性心律");
		review.findViewById(R.id.btn_reply).performClick();
		waitFor(() -> text(review, R.id.tv_reply_result).contains("返回码："));
		String replied = text(review, R.id.tv_reply_result);
		assertTrue(replied, replied.contains("返回码：70005") && replied.endsWith("诊断回复：窦性心律"));
		// Replying again to the same id gives a different code, 70006.
		review.findViewById(R.id.btn_reply).performClick();
		waitFor(() -> text(review, R.id.tv_reply_result).contains("返回码：70006"));

		// a record whose file is gone
		assertTrue(ecg.delete());
		main.findViewById(R.id.rb_collect).performClick();
		host.run(100);
		main.showReview(record);
		waitFor(() -> "加载失败".equals(text(review, R.id.tv_file_status)));
	}

	@Test
	public void theSettingsSaveAndLogOutLeadsToTheLoginScreen() throws Exception {
		MainActivity main = openMain();
		main.findViewById(R.id.rb_setting).performClick();
		host.run(100);
		View setting = settings(main).getView();

		setting.findViewById(R.id.view_screen_size).performClick();
		waitFor(() -> screens().contains("SettingScreenSizeActivity"));
		Activity size = screen("SettingScreenSizeActivity");
		ScreenSlipView slider = size.findViewById(R.id.ssv_view);
		// The slider is drawn on an off-screen bitmap before the label and the stored size are
		// checked.
		slider.setPosition(7f);
		slider.draw(new Canvas(Bitmap.createBitmap(480, 200, Bitmap.Config.ARGB_8888)));
		assertEquals("7.0英寸", text(size.getWindow().getDecorView(), R.id.tv_how_size));
		assertEquals(7f, Preference.getInstance().getScreenSize(0), 0f);
		size.findViewById(R.id.back).performClick();

		setting.findViewById(R.id.view_record_mode).performClick();
		waitFor(() -> screens().contains("SettingRecordModeActivity"));
		Activity mode = screen("SettingRecordModeActivity");
		// 30 is the default record mode once the preferences are cleared.
		assertTrue(((RadioButton) mode.findViewById(R.id.rb_mode_30)).isChecked());
		mode.findViewById(R.id.rb_mode_600).performClick();
		assertEquals(600, Preference.getInstance().getRecordMode());
		mode.findViewById(R.id.back).performClick();
		host.run(100);
		assertTrue(mode.isFinishing());

		// The SDK version item answers with a toast that starts with the SDK name.
		assertTrue(toastAfter(setting.findViewById(R.id.view_sdk_version)).startsWith("OSDK:"));
		// Unchecking the filter also turns off baseline rebuild in the SDK.
		setting.findViewById(R.id.chk_filter).performClick();
		assertFalse(Preference.getInstance().getFilter());
		assertFalse(EcgOpenApiHelper.getInstance().getBaseLineRebuildIsOpen());
		// The 0.5 filter needs a connected device; with none, it toasts and stays unchecked.
		assertEquals("没有连接设备", toastAfter(setting.findViewById(R.id.chk_filter_05)));
		assertFalse(((CheckBox) setting.findViewById(R.id.chk_filter_05)).isChecked());
		int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// Keep-screen-on is set on the main window by default and cleared by its checkbox, which
		// is also stored in the preferences.
		assertEquals(keepOn, main.getWindow().getAttributes().flags & keepOn);
		setting.findViewById(R.id.chk_keep_screen_on).performClick();
		assertEquals(0, main.getWindow().getAttributes().flags & keepOn);
		assertFalse(Preference.getInstance().getScreenOn());

		// Logging out returns to the login screen, ends the SDK session and resets the record mode
		// from 600 back to 30.
		setting.findViewById(R.id.btn_logout).performClick();
		waitFor(() -> screens().get(screens().size() - 1).equals("LoginActivity"));
		assertTrue(main.isFinishing());
		assertFalse(EcgOpenApiHelper.getInstance().isLogin());
		assertEquals(30, Preference.getInstance().getRecordMode());
	}
}
