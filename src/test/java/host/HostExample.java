/*
 * Drives the SDK from a text script the way a game engine would. Each line is split into tokens
 * and then either acted out as a device event (push, tap, back) or resolved to a class and method
 * by name, with its string arguments converted to the parameter types and the method invoked
 * reflectively. After every line the main looper runs until output goes quiet, and showScreen
 * reports whatever newly appeared: a dialog, a started activity, a notification or an alarm. State
 * passes between lines only through last, which carries a return value into the next line's "$",
 * and lastDialog, the dialog a later tap acts on.
 */
package host;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.ssboard.SSWebPageDialog;
import kr.co.sysavan.sspush.SSPushListenerService;

import org.junit.Test;
import stubserver.StubServers;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host example: a game loading the SDK. It starts the stand-in servers and the game activity,
 * then runs the script named by -Dhost.script, one call a line ("Class method arg ..."), by name
 * through reflection as Unity's AndroidJavaClass / AndroidJavaObject do. An argument with spaces is
 * put in single quotes. Results print as "unity ..." (CallFunc) and "native ..." (native methods);
 * a call's own return value prints as "= ..." and is the argument "$" of the next line. The line
 * "push msg_id 'msg' 'extjson'" plays Play services delivering a push message, "tap 'text'" the
 * player tapping that button of the dialog shown, and "back" the back key on the SDK's newest screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /** The previous line's return value, passed on as the argument "$" (as Unity passes an AndroidJavaObject). */
    static Object last;
    /**
     * Dialog button slots in the order they are both printed and searched by tap; a slot may come
     * back null or hidden, which both loops check.
     */
    static final int[] BUTTONS = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
    /**
     * Prefixes are tried in this order and the first class that loads wins. For example,
     * SSGamePatcher is tried as kr.co.sysavan.ssgamelib.unity.SSGamePatcher and, if that does not
     * load, as kr.co.sysavan.SSGamePatcher; the final empty prefix lets a fully qualified name
     * through unchanged.
     */
    static final String[] PACKAGES = {"kr.co.sysavan.ssgamelib.unity.", "kr.co.sysavan.", "kr.co.sysavan.ssgamelib.", ""};

    @Test
    public void run() throws Exception {
        // Both StubServers and TestHost are started before any script line runs, and the print
        // flags are raised only afterwards.
        StubServers.start();
        StubServers.print = true;
        TestHost.start();
        TestHost.print = true;
        NativeHost.print = true;
        // The script path comes from the host.script system property; without it Paths.get throws
        // before any line runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("host.script")), StandardCharsets.UTF_8)) {
            line = line.trim();
            // Trimming comes first, so an indented '#' line is still skipped and a line of only
            // spaces counts as empty.
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            List<String> t = tokens(line);
            if (t.get(0).equals("push")) {
                // Play services delivers a GCM message: push msg_id 'msg' 'extjson'
                Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg_id", t.get(1)).putExtra("msg", t.get(2)).putExtra("extjson", t.get(3));
                // The service is created and handed the message as one start command with flags 0
                // and start id 1. The line needs all three arguments after push, or t.get(3)
                // throws.
                Robolectric.buildService(SSPushListenerService.class, gcm).create().startCommand(0, 1);
                // A null t marks the line as handled, so call is skipped and last becomes null; a
                // "$" on the next line then passes null.
                t = null;
            } else if (t.get(0).equals("tap")) {
                // the player taps the button of that text of the dialog showing now, if any: tap 'text'
                for (int b : lastDialog instanceof AlertDialog && lastDialog.isShowing() ? BUTTONS : new int[0]) {
                    Button button = ((AlertDialog) lastDialog).getButton(b);
                    // Every button whose text equals the argument is clicked, so two buttons with
                    // the same label would both fire.
                    if (button != null && button.getText().toString().equals(t.get(1)))
                        button.performClick();
                }
                t = null;
            } else if (t.get(0).equals("back")) {
                // the player presses back on the SDK's newest screen
                TestHost.running.get(TestHost.running.size() - 1).get().onBackPressed();
                t = null;
            }
            // Void methods and the event lines give null, which prints nothing but still replaces
            // last.
            Object result = t == null ? null : call(t);
            if (result != null)
                System.out.println("= " + result);
            last = result;
            // Every line is followed by at least 800 ms without new output on the main looper, so
            // results posted through QUEUE have run before the screen is read.
            TestHost.settle(800);
            showScreen();
        }
    }

    /** What the game's screen now shows that it did not before: a new dialog, a started activity. */
    static Dialog lastDialog;
    static int shown = 0;
    static final java.util.Set<Object> notified = new java.util.HashSet<Object>(), alarms = new java.util.HashSet<Object>();

    static void showScreen() {
        // A dialog is reported once, when it first differs from lastDialog and is showing, so the
        // same dialog object shown again is not printed twice.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d != lastDialog && d.isShowing()) {
            lastDialog = d;
            StringBuilder sb = new StringBuilder("screen dialog");
            if (d instanceof SSWebPageDialog)
                sb.append(" page ").append(Shadows.shadowOf(((SSWebPageDialog) d).getWebView()).getLastLoadedUrl());
            if (d instanceof AlertDialog) {
                // Title and message come from the shadow, and visible buttons follow in BUTTONS
                // order. A typical line reads: screen dialog 'Update' 'New version' [OK] [Cancel].
                ShadowAlertDialog a = Shadow.extract(d);
                sb.append(" '").append(a.getTitle()).append("' '").append(a.getMessage()).append("'");
                for (int b : BUTTONS) {
                    Button button = ((AlertDialog) d).getButton(b);
                    if (button != null && button.getVisibility() == View.VISIBLE)
                        sb.append(" [").append(button.getText()).append("]");
                }
            }
            System.out.println(sb);
        }
        // shown counts the started intents already printed, so each new entry of TestHost.started
        // prints once, in start order.
        while (shown < TestHost.started.size())
            System.out.println("screen activity " + TestHost.started.get(shown++));
        // notified remembers every notification already seen, so only new ones print, with the
        // title and text taken from their extras.
        for (Notification n : Shadows.shadowOf((NotificationManager) TestHost.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (notified.add(n))
                System.out.println("screen notification '" + n.extras.get(Notification.EXTRA_TITLE) + "' '" + n.extras.get(Notification.EXTRA_TEXT) + "'");
        // Alarms are keyed by their PendingIntent, so one rescheduled with the same operation is
        // not reported again; the trigger time prints as a Date in the default time zone.
        for (ShadowAlarmManager.ScheduledAlarm a : Shadows.shadowOf((AlarmManager) TestHost.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (alarms.add(a.operation))
                System.out.println("screen alarm at " + new java.util.Date(a.getTriggerAtMs()));
    }

    /**
     * Tokens are class, method, then arguments. The class is resolved through PACKAGES and the
     * method by name and argument count. A facade is wired if the class has one, then each string
     * is converted to its parameter type and the method is invoked.
     */
    static Object call(List<String> t) throws Exception {
        Class<?> c = null;
        for (String p : PACKAGES) {
            try {
                c = Class.forName(p + t.get(0));
                break;
            } catch (ClassNotFoundException ignored) {
            }
        }
        if (c == null)
            throw new ClassNotFoundException(t.get(0));
        // Arguments start after the class and method tokens, so t needs at least two entries.
        List<String> args = t.subList(2, t.size());
        Method m = findMethod(c, t.get(1), args.size());
        // findMethod searches declared methods of any visibility, so access is opened before the
        // invoke.
        m.setAccessible(true);
        // a facade Unity uses through sharedInstance() is set up (handler, listener, activity) first, as Unity does
        Object target = null;
        try {
            // A public sharedInstance marks a facade. Its instance is wired by TestHost.unity even
            // when the chosen method is static, and only then set aside below.
            target = TestHost.unity(c.getMethod("sharedInstance").invoke(null));
        } catch (NoSuchMethodException notAFacade) {
        }
        if (Modifier.isStatic(m.getModifiers()))
            target = null;
        Class<?>[] types = m.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // The last parameter of a varargs method takes all remaining arguments, each converted
            // to the component type. For (String, int...) with arguments a 1 2, i is 1 and rest is
            // an int array of length 2 holding 1 and 2; with only a, rest is empty.
            if (m.isVarArgs() && i == types.length - 1) {
                Object rest = Array.newInstance(types[i].getComponentType(), args.size() - i);
                for (int j = i; j < args.size(); j++)
                    Array.set(rest, j - i, convert(types[i].getComponentType(), args.get(j)));
                values[i] = rest;
            } else {
                // findMethod has already ensured args holds an entry for every fixed parameter, so
                // this index is in range.
                values[i] = convert(types[i], args.get(i));
            }
        }
        return m.invoke(target, values);
    }

    /**
     * An exact non-varargs match on name and count is returned at once. A varargs method qualifies
     * when argc covers its fixed parameters and is kept only as a fallback, the last one seen
     * winning. Only methods declared on c itself are searched, and among same-count overloads the
     * first one getDeclaredMethods lists is taken.
     */
    static Method findMethod(Class<?> c, String name, int argc) {
        Method varArgs = null;
        for (Method m : c.getDeclaredMethods()) {
            if (!m.getName().equals(name))
                continue;
            if (m.getParameterCount() == argc && !m.isVarArgs())
                return m;
            if (m.isVarArgs() && argc >= m.getParameterCount() - 1)
                varArgs = m;
        }
        if (varArgs == null)
            throw new IllegalArgumentException("no " + c.getSimpleName() + "." + name + " with " + argc + " arguments");
        return varArgs;
    }

    static Object convert(Class<?> type, String s) {
        // "$" gives the previous return value for every type except String, where it stays literal
        // text. Numbers use Java's parse methods and throw NumberFormatException on bad text. A
        // boolean is true only for "true" in any case, so yes gives false, and any other type
        // receives the string unchanged.
        if (s.equals("$") && type != String.class) return last;
        if (type == int.class || type == Integer.class) return Integer.parseInt(s);
        if (type == long.class || type == Long.class) return Long.parseLong(s);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(s);
        if (type == double.class || type == Double.class) return Double.parseDouble(s);
        if (type == float.class || type == Float.class) return Float.parseFloat(s);
        return s;
    }

    /**
     * Splits on spaces, skipping runs of them. A token in single quotes may contain spaces and
     * loses its quotes, and '' gives an empty token; for example, tap 'Not now' gives [tap, Not
     * now]. An opened quote must close on the same line, or indexOf returns -1 and substring
     * throws.
     */
    static List<String> tokens(String line) {
        List<String> out = new ArrayList<String>();
        int i = 0;
        while (i < line.length()) {
            if (line.charAt(i) == ' ') {
                i++;
            } else if (line.charAt(i) == '\'') {
                int end = line.indexOf('\'', i + 1);
                out.add(line.substring(i + 1, end));
                i = end + 1;
            } else {
                int end = line.indexOf(' ', i);
                end = end < 0 ? line.length() : end;
                out.add(line.substring(i, end));
                i = end;
            }
        }
        return out;
    }
}
