package com.telrolin.android.ota3435;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class MeshScreensTest extends AppTestBase {

    @Override
    protected void beforeLaunch() throws Exception {
        new File(FileUnit.getScriptFilePath()).mkdirs();
        // The test that runs lights.txt expects NodeList.txt to hold "00 01\n00 02\n", so the
        // repeated "#Node 00 01" line should be listed only once; it also expects the run to get
        // past the non-numeric "Delay x" line.
        OTAScreenTest.writeFile(FileUnit.getScriptFilePath() + "/lights.txt",
                "#Node 00 01\nDelay x\n03 00 01 04 01\nDelay 100\n02 00 01 02\n#Node 00 01\n#Node 00 02\nDelay 100\n".getBytes());
        // scriptLoopRepeatsUntilStopThenGoesOn relies on the line between the two "~" markers
        // repeating until Stop, and on the line after the second marker running once afterwards.
        OTAScreenTest.writeFile(FileUnit.getScriptFilePath() + "/loop.txt",
                "~\n02 FF FF 01\n~\n03 00 02 04 00\n".getBytes());
    }

    /** Write target and notifications on the mesh characteristic, then Back to the query screen. */
    private void openQuery() {
        // From the OTA screen (index 5) to the UUID screen (2); after useMeshGateway, the two
        // Backs should land on the query screen, and the assert checks that they do.
        click(R.id.button_OtaToUUid);
        useMeshGateway();
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        assertEquals(0, shown());
    }

    private ListView list(int id) {
        // A ListView only creates its child rows during layout, so without this 480x800 measure
        // and layout, getChildAt would find nothing; only rows that fit in 800 pixels are created.
        ListView list = (ListView) activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Searches only the laid-out rows by their node_name text, and fails the test if no row shows
     * that node.
     */
    private View nodeRow(String node) {
        ListView nodes = list(R.id.list_query);
        for (int i = 0; i < nodes.getChildCount(); i++) {
            if (((TextView) nodes.getChildAt(i).findViewById(R.id.node_name)).getText().toString().equals(node)) {
                return nodes.getChildAt(i);
            }
        }
        throw new AssertionError(node + " has no row");
    }

    private int icon(String node) {
        // The Robolectric shadow of the drawable reports the resource id it was built from, which
        // lets a test compare a row's status icon with R.drawable constants.
        return shadowOf(((ImageView) nodeRow(node).findViewById(R.id.NodeStatus)).getDrawable()).getCreatedFromResId();
    }

    private void tapRow(ListView list, int position) {
        // Passes the row view, its position and the position again as the id, which is how the
        // app's item listeners receive a tap.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    private void waitForScriptEnd() throws Exception {
        // The run button becoming visible again marks the end of a run; waitUntil idles the main
        // looper between checks and fails after 20 seconds.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.button_script).getVisibility() == View.VISIBLE;
            }
        });
    }

    private void runScript(String name) {
        // Opens the script screen, taps every row whose FileInfo name matches, then presses run;
        // if no name matches, run is still pressed with no file tapped.
        click(R.id.button_toScrpit);
        ListView scripts = list(R.id.list_script);
        for (int i = 0; i < scripts.getCount(); i++) {
            if (((FileInfo) scripts.getAdapter().getItem(i)).getFileName().equals(name)) {
                tapRow(scripts, i);
            }
        }
        click(R.id.button_script);
    }

    private String report() throws Exception {
        // Returns the first report whose name is four digits, an underscore, six digits and then
        // "01.txt" (0000_00000001.txt would match); returns null when no file matches.
        for (File file : new File(FileUnit.getReportFilePath()).listFiles()) {
            if (file.getName().matches("\\d{4}_\\d{6}01\\.txt")) {
                return new String(Files.readAllBytes(file.toPath()));
            }
        }
        return null;
    }

    @Test
    public void queryWithoutAConnectionSendsNothing() {
        controller.pause().stop().destroy();
        controller = AppStart.launch("C0:FF:EE:00:00:00");
        activity = controller.get();
        click(R.id.button_query);
        assertEquals("need connect first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void queryListsEachNodeOnceWithItsLight() {
        openQuery();
        click(R.id.button_query);
        // A query disables its button; after 500 ms of main-looper time it is enabled again, which
        // the second press needs.
        assertFalse(activity.findViewById(R.id.button_query).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.findViewById(R.id.button_query).isEnabled());
        click(R.id.button_query);
        // After two queries the list still has three rows, and the reply field shows the last
        // reply.
        assertEquals(3, list(R.id.list_query).getCount());
        assertEquals(R.drawable.ic_highlight_off_black_24dp, icon("00 01"));
        assertEquals(R.drawable.ic_highlight_black_24dp, icon("00 02"));
        assertEquals("01 03 84 00", text(R.id.returnValue));
    }

    @Test
    public void rowButtonsSwitchTheNodesLight() {
        openQuery();
        click(R.id.button_query);
        nodeRow("00 01").findViewById(R.id.light_on).performClick();
        idle();
        assertTrue(device.isLit(0x0001));
        assertEquals(R.drawable.ic_highlight_black_24dp, icon("00 01"));
        nodeRow("00 02").findViewById(R.id.light_off).performClick();
        idle();
        assertFalse(device.isLit(0x0002));
        assertEquals(R.drawable.ic_highlight_off_black_24dp, icon("00 02"));
    }

    @Test
    public void groupButtonsListAddAndRemoveGroups() {
        openQuery();
        click(R.id.button_query);
        nodeRow("00 02").findViewById(R.id.group_id_list).performClick();
        idle();
        assertEquals("00 02 82 C0 01", text(R.id.returnValue));

        // Each step gives the text typed into the popup, the button pressed and the expected
        // reply. The short entry "1A2" in step 1 gets the same reply as step 0, and group 0x1A2B,
        // added in step 0, is still there afterwards; step 2 removes it.
        String[][] steps = {{"1A2B", "button_add", "00 01 83 01"}, {"1A2", "button_add", "00 01 83 01"},
                {"1A2B", "button_remove", "00 01 83 00"}};
        boolean[] hasGroup = {true, true, false};
        for (int i = 0; i < steps.length; i++) {
            nodeRow("00 01").findViewById(R.id.add_group).performClick();
            // The popup opened by the add_group tap, read through Robolectric's record of the
            // latest popup window.
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ((EditText) popup.getContentView().findViewById(R.id.editText)).setText(steps[i][0]);
            popup.getContentView().findViewById(steps[i][1].equals("button_add") ? R.id.button_add : R.id.button_remove).performClick();
            idle();
            // Either popup button closes the popup.
            assertFalse(popup.isShowing());
            assertEquals(steps[i][2], text(R.id.returnValue));
            assertEquals(hasGroup[i], device.groupsOf(0x0001).contains(0x1A2B));
        }
    }

    @Test
    public void scriptSendsItsLinesAndReportsTheReplies() throws Exception {
        openQuery();
        runScript("lights.txt");
        // While a script runs, the way back to the query screen is disabled; it is enabled again
        // once the run ends.
        assertFalse(activity.findViewById(R.id.button_toQuery).isEnabled());
        click(R.id.button_stop);
        waitForScriptEnd();
        assertTrue(activity.findViewById(R.id.button_stop).isEnabled());
        assertTrue(device.isLit(0x0001));
        // The report holds one line for each reply the device sent during the run, in order.
        assertEquals("00 01 84 01\n00 01 82\n", report());
        assertEquals("00 01\n00 02\n", new String(Files.readAllBytes(
                new File(FileUnit.getReportFilePath(), "NodeList.txt").toPath())));
        assertTrue(activity.findViewById(R.id.button_toQuery).isEnabled());
    }

    @Test
    public void scriptLoopRepeatsUntilStopThenGoesOn() throws Exception {
        openQuery();
        runScript("loop.txt");
        // Six or more report lines show that the loop body ran repeatedly before Stop is pressed.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return report() != null && report().split("\n").length >= 6;
            }
        });
        assertTrue(device.isLit(0x0002));
        click(R.id.button_stop);
        waitForScriptEnd();
        // After Stop, the line after the loop still runs: node 2 goes off, and its reply is the
        // report's last line.
        assertFalse(device.isLit(0x0002));
        assertTrue(report().endsWith("00 02 84 00\n"));
    }

    @Test
    public void leavingTheScriptScreenEndsTheRun() throws Exception {
        openQuery();
        runScript("loop.txt");
        // Back during a loop ends the run without running the line after the loop, so node 2 stays
        // lit.
        activity.onBackPressed();
        idle();
        assertEquals(0, shown());
        waitForScriptEnd();
        assertTrue(device.isLit(0x0002));
    }

    @Test
    public void reportScreenOpensAndDeletesReports() throws Exception {
        // Written before the report screen is opened, so the screen lists exactly this one file.
        OTAScreenTest.writeFile(FileUnit.getReportFilePath() + "/a.txt", "00 01 84 01\n".getBytes());
        click(R.id.button_OtaToUUid);
        activity.onBackPressed();
        activity.onBackPressed();
        click(R.id.button_querytoReport);
        assertEquals(3, shown());
        ListView reports = list(R.id.list_report);
        assertEquals(1, reports.getCount());
        tapRow(reports, 0);
        // In normal mode, tapping a report asks Android to view the file as plain text.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue(view.getData().toString().endsWith("/a.txt"));

        // Delete switches to select mode: the way back is disabled and every row shows its
        // report_item view; a tap then selects a row and Confirm deletes the selected files.
        click(R.id.button_Delete);
        assertFalse(activity.findViewById(R.id.button_reportToQuery).isEnabled());
        reports = list(R.id.list_report);
        assertEquals(View.VISIBLE, reports.getChildAt(0).findViewById(R.id.report_item).getVisibility());
        tapRow(reports, 0);
        click(R.id.button_Confirm);
        assertFalse(new File(FileUnit.getReportFilePath(), "a.txt").exists());
        assertEquals(0, list(R.id.list_report).getCount());
        assertTrue(activity.findViewById(R.id.button_reportToQuery).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_Delete).getVisibility());

        OTAScreenTest.writeFile(FileUnit.getReportFilePath() + "/a.txt", "00 01 84 01\n".getBytes());
        // Confirm with nothing selected deletes nothing.
        click(R.id.button_Delete);
        click(R.id.button_Confirm);
        assertTrue(new File(FileUnit.getReportFilePath(), "a.txt").exists());
    }

    @Test
    public void navigationButtonsAndBack() {
        click(R.id.button_OtaToUUid);
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        // Each pair is a button and the screen index it should open.
        int[][] steps = {{R.id.button_toScrpit, 1}, {R.id.button_scripttoreport, 3}, {R.id.button_reportToScrpit, 1},
                {R.id.button_toQuery, 0}, {R.id.button_querytouuid, 2}};
        for (int[] step : steps) {
            click(step[0]);
            assertEquals(step[1], shown());
        }
        // Back retraces the visits in reverse: the screens visited were 1, 3, 1, 0 and 2, so the
        // Backs from 2 show 0, 1, 3, 1 and then 0.
        int[] back = {0, 1, 3, 1, 0};
        for (int screen : back) {
            activity.onBackPressed();
            idle();
            assertEquals(screen, shown());
        }
    }
}
