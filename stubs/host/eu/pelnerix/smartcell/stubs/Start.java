/*
 * Stand-in for a user holding a phone with the app installed and a cell nearby: the start
 * command's program. Starts the app on a Phone with one Cell ("C0:FF:EE:00:00:01", channels from
 * -Dcell.channels) and a paired Display ("SmartDisplay"), then reads commands from standard input,
 * one a line, and prints the screen after each. Commands: tap ID, longtap ID, type ID TEXT, pick ID
 * POSITION, check ID, menu ITEM_ID, dialog positive|negative|neutral, allow, deny, back, wait
 * SECONDS, load CHANNEL VALUE, quit.
 */
package eu.pelnerix.smartcell.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Cell cell = new Cell("C0:FF:EE:00:00:01", Integer.getInteger("cell.channels", 1));
        Phone phone = new Phone(cell).pair(new Display("00:1A:7D:DA:71:13", "SmartDisplay"));
        print(phone.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !phone.ended() && (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            print("> " + line + "\n");
            if (line.equals("quit")) break;
            try {
                command(phone, line);
            } catch (Throwable e) {
                print("error: " + describe(e) + "\n");
            }
            print(phone.screen());
        }
    }

    private static void command(Phone phone, String line) {
        String[] w = line.split("\\s+", 3);
        String arg = w.length > 1 ? w[1] : null;
        switch (w[0] + "/" + w.length) {
            case "tap/2": phone.tap(arg); break;
            case "longtap/2": phone.longTap(arg); break;
            case "type/3": phone.type(arg, w[2]); break;
            case "type/2": phone.type(arg, ""); break;
            case "pick/3": phone.pick(arg, number(w[2]).intValue()); break;
            case "check/2": phone.check(arg); break;
            case "menu/2": phone.menu(arg); break;
            case "dialog/2": phone.dialog(arg); break;
            case "allow/1": phone.allow(); break;
            case "deny/1": phone.deny(); break;
            case "back/1": phone.back(); break;
            case "wait/2": phone.waitSeconds(number(arg)); break;
            case "load/3": phone.load(number(arg).intValue(), number(w[2]).floatValue()); break;
            default: throw new IllegalStateException("unknown command or wrong arguments: " + line);
        }
    }

    private static Double number(String s) {
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("not a number: " + s);
        }
    }

    /** The runner's own refusals by their message; the app's exceptions with where they came from. */
    private static String describe(Throwable e) {
        if (e instanceof IllegalStateException && e.getStackTrace().length > 0
                && e.getStackTrace()[0].getClassName().startsWith(Start.class.getPackage().getName())) return e.getMessage();
        e.printStackTrace();
        Throwable root = e;
        while (root.getCause() != null) root = root.getCause();
        for (StackTraceElement f : root.getStackTrace())
            if (f.getClassName().startsWith("eu.pelnerix.smartcell.") && !f.getClassName().contains(".stubs."))
                return root + " at " + f;
        return root.toString();
    }

    private static void print(String s) {
        System.out.print(s);
        System.out.flush();
    }
}
