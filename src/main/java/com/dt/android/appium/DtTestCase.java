/*
 * Drives an Android app under test through the Appium AndroidDriver given to the constructor. It
 * finds views by id, by text, or by class and position, and enters digits by tapping points taken
 * as fractions of the window size. Through adb commands on the host it switches the device input
 * method and reads a code from logcat. The driver is the only state shared across methods, and
 * both keypad methods read the window size from it on each call. verdictcode wraps
 * getverificationcode so that a missing code comes back as a fixed message.
 */
package com.dt.android.appium;

import com.dt.model.LocationElement;

import io.appium.java_client.TouchAction;
import io.appium.java_client.android.AndroidDriver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

public class DtTestCase {
	private static final String TAG = "DragonTesting";
	/**
	 * Set once by the constructor and used by every lookup and gesture; nothing here replaces or
	 * quits it.
	 */
	private AndroidDriver driver;

	public DtTestCase(AndroidDriver driver) {
		super();
		this.driver = driver;
	}

	/**
	 * Passes the four locator fields in the order ui, text, uiclass, classIndex; none may be null,
	 * since the overload calls isEmpty on each.
	 */
	public WebElement findView(LocationElement locationElement) {
		return findView(locationElement.getUi(), locationElement.getText(),
				locationElement.getUiclass(), locationElement.getClassIndex());
	}

	/**
	 * Tries id, then exact text through a UiAutomator text() selector, then class plus index, and
	 * returns the first element found. An empty string skips that strategy, and a failed id or
	 * text lookup is logged before falling through. Returns null when every strategy is skipped or
	 * fails; for example, an empty id with text "OK" goes straight to the text selector.
	 */
	public WebElement findView(String id, String text, String viewclass, String index) {
		WebElement v = null;
		if (!id.isEmpty()) {
			try {
				v = driver.findElementById(id);
				return v;
			} catch (Exception error) {
				System.out.println("\u93b5\u53e5\u7b09\u9352\ufffd id=  " + id);
			}
		}
		if (!text.isEmpty()) {
			try {
				v = driver.findElementByAndroidUIAutomator("text(\"" + text + "\")");
				return v;
			} catch (Exception error) {
				System.out.println("\u93b5\u53e5\u7b09\u9352\ufffd text=  " + text);
			}
		}
			// Needs both a class name and an index, which is a zero-based position among all
			// elements of that class in the driver's order. For index "2" with five matches, the
			// third is returned; with two matches, null is returned. A non-numeric index returns
			// null without querying.
			if (!viewclass.isEmpty() && !index.isEmpty()) {
				int num = -1;
				try {
					num = Integer.parseInt(index);
				} catch (Exception e) {
					System.out.println("\u93b5\u53e5\u7b09\u9352\ufffd index=  " + index);
					return v;
				}
				List<?> viewList = driver.findElementsByClassName(viewclass);
				if (viewList != null && viewList.size() > num) {
					return (WebElement) viewList.get(num);
				} else {
					System.out.println("index \u95c8\u70b4\u7876  " + index);
					return v;
				}
			}
		return v;
	}

	/**
	 * Takes the argument as an XPath expression; an empty string yields null, while an expression
	 * that matches nothing lets the driver's lookup exception propagate.
	 */
	public WebElement findWebView(String webview) {
		if (!webview.isEmpty()) {
			return driver.findElement(By.xpath(webview));
		}
		return null;
	}


	/**
	 * Splits n into decimal digits, least significant first: 305 gives [5, 0, 3]. Zero or a
	 * negative n gives an empty list because the loop condition fails at once.
	 */
	private ArrayList<Integer> getDigitList(long n) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (; n > 0; n /= 10) {
			list.add((int) (n % 10));
		}
		return list;
	}

	/**
	 * Focuses the password field and taps two fixed spots near the left edge. It then taps each
	 * digit on one keyboard row at 75% of the height and finally drags a slider. Digit x positions
	 * step by about a tenth of the width, from '1' at 5% through '9' at 85%, with '0' at 95%; on a
	 * 1080-wide screen '3' lands at x 270. Non-digits tap nothing but still get the one-second
	 * pause.
	 */
	public void longInPwdq(String password) throws InterruptedException {
		WebElement btn_ok = driver.findElementById("com.chinatelecom.bestpayclient:id/btn_ok");
		int okWidth = btn_ok.getSize().getWidth();

		int screen_width = driver.manage().window().getSize().getWidth();
		int screen_height = driver.manage().window().getSize().getHeight();
		System.out.println(screen_width);
		System.out.println(screen_height);

		WebElement pwd = driver.findElementById("com.chinatelecom.bestpayclient:id/edit_login_pwd");
		pwd.click();
		Thread.sleep(100);

		char[] stringArr = password.toCharArray();

		TouchAction action = new TouchAction(driver);
		// Both taps, at 4% of the width and at 75% then 97% of the height, go in one perform with
		// 200 ms between them, and the sleep after keeps them apart from the digit taps.
		action.tap((int) (0.04 * screen_width), (int) (0.75 * screen_height)).waitAction(200)
				.tap((int) (0.04 * screen_width), (int) (0.97 * screen_height)).waitAction(200).perform();
		System.out.println("====q===\u9352\u56e8\u5d32===");
		Thread.sleep(1000);

		// the first character is skipped; each digit '0'..'9' is tapped on the on-screen keyboard row
		for (int i = 1; i < stringArr.length; i++) {


			// Widening the char to its code lets the cases 48 to 57 match '0' to '9'.
			int charCode = stringArr[i];

			switch (charCode) {
				case 48:
					TouchAction action0 = new TouchAction(driver);
					action0.tap((int) (0.95 * screen_width), (int) (0.75 * screen_height)).waitAction(50);
					action0.perform();
					System.out.println("===" + 0 + "===");
					break;

				case 49:

					TouchAction action1 = new TouchAction(driver);
					action1.tap((int) (0.05 * screen_width), (int) (0.75 * screen_height)).waitAction(50);
					action1.perform();
					System.out.println("===" + 1 + "===");
					break;

				case 50:
					TouchAction action2 = new TouchAction(driver);
					action2.tap((int) (0.15 * screen_width), (int) (0.75 * screen_height)).waitAction(50);
					action2.perform();
					System.out.println("===" + 2 + "===");
					break;

				case 51:
					TouchAction action3 = new TouchAction(driver);
					action3.tap((int) (0.25 * screen_width), (int) (0.75 * screen_height)).waitAction(50);
					action3.perform();
					System.out.println("===" + 3 + "===");
					break;

				case 52:
					TouchAction action4 = new TouchAction(driver);
					action4.tap((int) (0.35 * screen_width), (int) (0.75 * screen_height)).waitAction(50);
					action4.perform();
					System.out.println("===" + 4 + "===");
					break;

				case 53:
					TouchAction action5 = new TouchAction(driver);
					action5.tap((int) (0.44 * screen_width), (int) (0.75 * screen_height)).waitAction(50);
					action5.perform();
					System.out.println("===" + 5 + "===");
					break;

				case 54:
					TouchAction action6 = new TouchAction(driver);
					action6.tap((int) (0.55 * screen_width), (int) (0.75 * screen_height)).waitAction(50);
					action6.perform();
					System.out.println("===" + 6 + "===");
					break;

				case 55:
					TouchAction action7 = new TouchAction(driver);
					action7.tap((int) (0.65 * screen_width), (int) (0.75 * screen_height)).waitAction(50);
					action7.perform();
					System.out.println("===" + 7 + "===");
					break;

				case 56:
					TouchAction action8 = new TouchAction(driver);
					action8.tap((int) (0.75 * screen_width), (int) (0.75 * screen_height)).waitAction(50);
					action8.perform();
					System.out.println("===" + 8 + "===");
					break;

				case 57:
					TouchAction action9 = new TouchAction(driver);
					action9.tap((int) (0.85 * screen_width), (int) (0.75 * screen_height)).waitAction(50);
					action9.perform();
					System.out.println("===" + 9 + "===");
					break;

				default:
					break;
			}
			// The pause follows every character after the first, so entry takes about one second
			// per character.
			Thread.sleep(1000);
		}
		WebElement btn_slide_pwd = driver.findElementById("com.chinatelecom.bestpayclient:id/mainview_answer_1");
		// The drag offset is the button width minus the slider's x; a 600 px button and a slider
		// at x 100 give 500, passed to moveTo with a y of 0.
		int value = okWidth - btn_slide_pwd.getLocation().getX();
		System.out.println("value" + value);


		TouchAction slideAction = new TouchAction(driver);
		// Pressing 100 px right and 20 px below the slider's top-left corner lands inside it; the
		// press, move and release go in one perform, as one drag.
		slideAction.longPress(btn_slide_pwd.getLocation().getX() + 100, btn_slide_pwd.getLocation().getY() + 20).waitAction(10).
				moveTo(value, 0).waitAction(100).
				release().perform();
	}

	/**
	 * execCommand does not wait for adb to finish, so the fixed two-second sleep is what gives the
	 * IME switch time to apply.
	 */
	public void englishInputMethod() throws InterruptedException {
		execCommand("adb shell ime set io.appium.settings/.AppiumIME");
		Thread.sleep(2000);
	}

	/**
	 * Works like englishInputMethod but selects the Unicode IME.
	 */
	public void ChineseInputMethod() throws InterruptedException {
		execCommand("adb shell ime set io.appium.settings/.UnicodeIME");
		Thread.sleep(2000);
	}

	/**
	 * Starts the process without waiting for it or reading its output, then sleeps 2 ms. IO and
	 * interrupt failures are printed rather than thrown, so callers get no sign of failure.
	 * Runtime.exec(String) splits the command on whitespace, so no single argument can contain a
	 * space.
	 */
	public void execCommand(String command) {
		try {
			Runtime.getRuntime().exec(command);
			Thread.sleep(2);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Taps a 3x4 keypad with columns at 1/6, 1/2 and 5/6 of the width. Rows for 1-3, 4-6 and 7-9
	 * sit at 75%, 81% and 91% of the height, and '0' is centred at 96%. On a 1080x1920 screen, '6'
	 * is tapped at (900, 1555). Each key is its own perform with a 100 ms wait and no sleep
	 * between keys; any other character is only logged.
	 */
	public void payPwd(String pwd) throws InterruptedException {
		int screen_width = driver.manage().window().getSize().getWidth();
		int screen_height = driver.manage().window().getSize().getHeight();

		char[] stringArr = pwd.toCharArray();
		// println(char[]) prints the characters themselves, not an array reference.
		System.out.println(stringArr);
		System.out.println(stringArr.length);
		for (int i = 0; i < stringArr.length; i++) {
			if (stringArr[i] == '1') {
				TouchAction touchAction1 = new TouchAction(driver);
				touchAction1.tap(screen_width / 6, (int) (0.75 * screen_height)).waitAction(100).perform();
				System.out.println("==1==");
			} else if (stringArr[i] == '2') {
				TouchAction touchAction2 = new TouchAction(driver);
				touchAction2.tap(screen_width / 2, (int) (0.75 * screen_height)).waitAction(100).perform();
				System.out.println("==2==");
			} else if (stringArr[i] == '3') {
				TouchAction touchAction3 = new TouchAction(driver);
				// Multiplying before dividing truncates once: 1080 * 5 / 6 gives 900.
				touchAction3.tap(screen_width * 5 / 6, (int) (0.75 * screen_height)).waitAction(100).perform();
				System.out.println("==3==");
			} else if (stringArr[i] == '4') {
				TouchAction touchAction4 = new TouchAction(driver);
				touchAction4.tap(screen_width / 6, (int) (0.81 * screen_height)).waitAction(100).perform();
				System.out.println("==4==");
			} else if (stringArr[i] == '5') {
				TouchAction touchAction5 = new TouchAction(driver);
				touchAction5.tap(screen_width / 2, (int) (0.81 * screen_height)).waitAction(100).perform();
				System.out.println("==5==");
			} else if (stringArr[i] == '6') {
				TouchAction touchAction6 = new TouchAction(driver);
				touchAction6.tap(screen_width * 5 / 6, (int) (0.81 * screen_height)).waitAction(100).perform();
				System.out.println("==6==");
			} else if (stringArr[i] == '7') {
				TouchAction touchAction7 = new TouchAction(driver);
				touchAction7.tap(screen_width / 6, (int) (0.91 * screen_height)).waitAction(100).perform();
				System.out.println("==7==");
			} else if (stringArr[i] == '8') {
				TouchAction touchAction8 = new TouchAction(driver);
				touchAction8.tap(screen_width / 2, (int) (0.91 * screen_height)).waitAction(100).perform();
				System.out.println("==8==");
			} else if (stringArr[i] == '9') {
				TouchAction touchAction9 = new TouchAction(driver);
				touchAction9.tap(screen_width * 5 / 6, (int) (0.91 * screen_height)).waitAction(100).perform();
				System.out.println("==9==");
			} else if (stringArr[i] == '0') {
				TouchAction touchAction10 = new TouchAction(driver);
				touchAction10.tap(screen_width / 2, (int) (0.96 * screen_height)).waitAction(100).perform();
				System.out.println("==0==");
			} else {
				System.out.println("\u93c1\u677f\u74e7\u6d93\u5d85\u608e\u5a09\ufffd");
			}
		}
	}
	/**
	 * Waits up to timeout milliseconds, counted from entry and including the logcat clear, for a
	 * matching line, and returns its digits. On timeout it returns a fixed message; if logcat
	 * output ends first, or an IO error or interrupt occurs, it returns null.
	 */
	public String getverificationcode(long timeout){
		String code=null;
		// Matching is an exact substring test, so spacing must agree character for character with
		// the printed line.
		String codeMarker="I AAA     : code:";
		String line = null;
		long beginTime= System.currentTimeMillis();

		System.out.println("\u5bee\ufffd\u6fee\u5b2b\u6902\u95c2\ufffd"+beginTime);
		StringBuilder sb = new StringBuilder();
		Runtime runtime = Runtime.getRuntime();
		Process logcatProcess = null;
		try {
			// Clearing logcat first, and waiting for it, means only lines logged after this call can be read.
			runtime.exec("adb logcat -c").waitFor();
			// The -s filter silences every tag except AAA.
			logcatProcess = runtime.exec("adb logcat -s AAA");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));

			System.out.println("\u941c\u677f\u6e6a\u9428\u52ec\u6902\u95c2\ufffd"+System.currentTimeMillis());
			// Lines are read until one holds the code. The timeout is checked before each read, and a
			// line is read only once logcat has emitted it or has ended, so a silent device times out.
			while (true) {
				if(System.currentTimeMillis()-beginTime>=timeout){
					return "\u947e\u5cf0\u5f47\u6960\u5c83\u7609\u942e\u4f7d\u79f4\u93c3\ufffd";
				}
				// readLine would block while no full line is waiting, so sleeping 100 ms and
				// looping keeps the timeout check reachable. Once the process has exited, reading
				// proceeds to drain what is left.
				if(!bufferedReader.ready() && logcatProcess.isAlive()){
					Thread.sleep(100);
					continue;
				}
				// null when the stream has ended without the code
				if((line = bufferedReader.readLine()) == null){
					return code;
				}
				sb.append(line + "\n");
				System.out.println("===\u9351\u55d7\ue62c\u6769\u6d98\u53c6if");
				if(!line.contains(codeMarker)){
					continue;
				}

				// drop the logcat line prefix, then strip everything that is not a digit
				line=line.substring(40);

				// The pattern matches runs of 1 to 10 non-digits, and replaceAll removes every
				// run, so "x 48 21;" becomes "4821". A line with no digits yields an empty string.
				Pattern p= Pattern.compile("[^0-9]{1,10}");
				Matcher matcher = p.matcher(line);
				code=matcher.replaceAll("");

				System.out.println("===\u9351\u55d7\ue62c\u74ba\u51b2\u56adif");
				return code;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// the logcat process would otherwise run on after each call
			if (logcatProcess != null) {
				logcatProcess.destroy();
			}
		}
		return code;
	}
	/**
	 * Outcomes differ only by string content: the digits, the timeout message from
	 * getverificationcode, or the no-code message below.
	 */
	public String verdictcode(long timeout){
		String vcode=getverificationcode(timeout);
		// A null code is turned into the fixed failure message, so callers never receive null.
		if(vcode==null){
			return "\u947e\u5cf0\u5f47\u6fb6\u8fab\u89e6";
		}
		return vcode;
	}
	/**
	 * Presses at raw screen coordinates, holds 10 ms and releases in one perform, with no scaling
	 * to the window size.
	 */
	public void clickXY(int x, int y) throws InterruptedException {
		TouchAction action_xy = new TouchAction(driver);
        action_xy.press(x,y).waitAction(10).release().perform();

	}
}
