/*
 * Checks DtTestCase through a real AndroidDriver attached to a local AppiumServer, either by the
 * position of the view a finder returns or by the touch events the server records. One server,
 * driver and DtTestCase serve every test, so the event list is cleared before each test. The adb
 * command reads settings back and writes log lines.
 */
package com.dt.android.appium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dt.model.LocationElement;

import io.appium.java_client.android.AndroidDriver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.Point;
import org.openqa.selenium.remote.DesiredCapabilities;

import standin.AppiumServer;

/** Runs DtTestCase on a real AndroidDriver against the stand-ins in stubs/, with stubs/screen.xml. */
public class DtTestCaseTest {
	// stubs/screen.xml: a 1080x1920 window
	private static final int W = 1080;
	private static final int H = 1920;
	/**
	 * Resource-id prefix of the screen's views; tests append the short id.
	 */
	private static final String ID = "com.chinatelecom.bestpayclient:id/";
	/**
	 * What verdictcode is expected to return when no code is logged in time.
	 */
	private static final String TIMED_OUT = "\u947e\u5cf0\u5f47\u6960\u5c83\u7609\u942e\u4f7d\u79f4\u93c3\ufffd";

	private static AppiumServer server;
	private static AndroidDriver driver;
	private static DtTestCase testCase;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Started before the driver, because the driver's constructor opens its session at this
		// URL.
		server = new AppiumServer("stubs/screen.xml");
		driver = new AndroidDriver(server.start(), new DesiredCapabilities());
		testCase = new DtTestCase(driver);
	}

	@AfterClass
	public static void stopStandIn() {
		// The driver quits first because quitting sends a session-ending request, which the server
		// must still be running to receive.
		driver.quit();
		server.stop();
	}

	@Before
	public void clearEvents() {
		server.events().clear();
	}

	@Test
	public void findViewTriesIdThenTextThenClassIndex() {
		// These are the expected top-left corners: an id match first, then a missing id that falls
		// back to the text, then the TextView at class index 1.
		assertEquals(new Point(240, 1200), testCase.findView(ID + "btn_ok", "Login", "", "").getLocation());
		assertEquals(new Point(580, 560), testCase.findView(ID + "missing", "Register", "", "").getLocation());
		assertEquals(new Point(60, 560), testCase.findView("", "", "android.widget.TextView", "1").getLocation());
		assertEquals(new Point(0, 100), testCase.findView(new LocationElement("", "", "android.widget.TextView", "0")).getLocation());
		assertEquals(new Point(60, 400), testCase.findView(new LocationElement(ID + "edit_login_pwd", "", "", "")).getLocation());
	}

	@Test
	public void findViewGivesNullForIndexPastListOrUnparsable() {
		// Index 3 lies past the screen's TextViews and "one" does not parse; both should give null
		// rather than throw.
		assertNull(testCase.findView("", "", "android.widget.TextView", "3"));
		assertNull(testCase.findView("", "", "android.widget.TextView", "one"));
	}

	@Test
	public void findWebViewByXPathAndNullForEmptyPath() {
		assertEquals(new Point(40, 1400), testCase.findWebView("//*[@resource-id='" + ID + "mainview_answer_1']").getLocation());
		assertNull(testCase.findWebView(""));
	}

	@Test
	public void clickXYPressesAndReleasesAtThePoint() throws Exception {
		testCase.clickXY(300, 400);
		// The press, a wait of 10 and the release arrive as one touch chain, so they are recorded
		// as a single event.
		assertEquals(Arrays.asList("press(300,400) wait(10) release()"), server.events());
	}

	@Test
	public void payPwdTapsEachDigitOnItsKeyAndSkipsOthers() throws Exception {
		// Keypad columns are 180, 540 and 900, and rows are 1440, 1555 and 1747; digit d sits at
		// key d-1, column (d-1)%3, row (d-1)/3, so 5 taps (540,1555).
		int[] column = {W / 6, W / 2, W * 5 / 6};
		int[] row = {(int) (0.75 * H), (int) (0.81 * H), (int) (0.91 * H)};
		List<String> expected = new ArrayList<String>();
		for (int key = 0; key < 9; key++) {
			expected.add("tap(" + column[key % 3] + "," + row[key / 3] + ") wait(100)");
		}
		// 0 has its own key at (540,1843) and "#" has none, so eleven characters give ten taps,
		// each its own event.
		expected.add("tap(" + W / 2 + "," + (int) (0.96 * H) + ") wait(100)");
		testCase.payPwd("1234567890#");
		assertEquals(expected, server.events());
	}

	@Test
	public void longInPwdqEntersDigitsAfterTheFirstAndSlides() throws Exception {
		// Expected: a click on the field, then taps at (43,1440) and (43,1862) in one chain, then
		// (1026,1440) and (54,1440), then a slide pressed 100 right and 20 below the slider's
		// corner.
		testCase.longInPwdq("90x1");
		// btn_ok is 600 wide; the slider's top-left corner is (40,1400)
		assertEquals(Arrays.asList("click(" + ID + "edit_login_pwd)",
				"tap(" + (int) (0.04 * W) + "," + (int) (0.75 * H) + ") wait(200) tap(" + (int) (0.04 * W) + "," + (int) (0.97 * H) + ") wait(200)",
				"tap(" + (int) (0.95 * W) + "," + (int) (0.75 * H) + ") wait(50)",
				"tap(" + (int) (0.05 * W) + "," + (int) (0.75 * H) + ") wait(50)",
				"longPress(140,1420) wait(10) moveTo(560,0) wait(100) release()"), server.events());
	}

	@Test
	public void inputMethodSwitchesThroughAdb() throws Exception {
		testCase.englishInputMethod();
		assertEquals("io.appium.settings/.AppiumIME", adb("shell settings get secure default_input_method"));
		testCase.ChineseInputMethod();
		assertEquals("io.appium.settings/.UnicodeIME", adb("shell settings get secure default_input_method"));
	}

	@Test(timeout = 20000)
	public void verdictcodeReadsTheLoggedCodeUntilTimeout() throws Exception {
		// The code is logged a second after verdictcode starts waiting, inside its 5000 timeout.
		logLater("code:123456");
		assertEquals("123456", testCase.verdictcode(5000));
		// The line without a code must be passed over in favour of the later one.
		logLater("no_code_here", "code:654321");
		assertEquals("654321", testCase.verdictcode(5000));
		// nothing is logged
		assertEquals(TIMED_OUT, testCase.verdictcode(1000));
	}

	/** Logs the messages under the tag that getverificationcode reads, a second from now. */
	private static void logLater(final String... messages) {
		// An exception here ends only this thread, not the test, which then fails on the timeout
		// text instead.
		new Thread(() -> {
			try {
				Thread.sleep(1000);
				for (String message : messages) {
					// exec(String) splits the command on whitespace, so each message must be a
					// single word.
					adb("shell log -t AAA " + message);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
	}

	private static String adb(String args) throws Exception {
		Process process = Runtime.getRuntime().exec("adb " + args);
		// Returns the first line of output only, or null if there is none; the process is not
		// waited for.
		return new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
	}
}
