/*
 * Drives MainActivity under Robolectric by clicking board cells and the info view, then checks
 * cell text, colour and enablement, the win line, dialogs, log lines and started intents. JUnit
 * makes a new instance per test, so every test gets a fresh activity from controller. Delayed
 * work, such as the win dialog, runs only when idle advances the main looper's clock. okay presses
 * a dialog's positive button and then drains tasks already due, so the new game or ad exists
 * before the next assertion.
 */
package com.eldavex.xando

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.animation.Transformation
import android.widget.TextView
import com.facebook.ads.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start, resume and visible, so the board is laid
     * out before any cell is read or clicked.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * Cell number n maps to ids[n - 1]; the triples below treat 1-3, 4-6 and 7-9 as rows.
     */
    private val ids = listOf(R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine)

    private fun cell(n: Int) = activity.findViewById<TextView>(ids[n - 1])
    private fun turnText() = activity.findViewById<TextView>(R.id.turnText).text.toString()
    private fun winLine() = activity.findViewById<View>(R.id.winLine)
    /**
     * idle(0) runs only tasks already due, while idle(1000) also runs anything posted up to one
     * second ahead.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Clicks go in the given order, so the first mover gets the 1st, 3rd and 5th cells: play(1, 4,
     * 2, 5, 3) gives X 1, 2, 3 and 0 gets 4, 5.
     */
    private fun play(vararg cells: Int) = cells.forEach { cell(it).performClick() }

    private fun assertNewBoard() {
        (1..9).forEach { assertEquals(" ", cell(it).text.toString()); assertTrue(cell(it).isEnabled) }
        assertEquals(View.GONE, winLine().visibility)
    }

    private fun assertDialog(title: String, message: String): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(title, shadowOf(dialog).title)
        assertEquals(message, shadowOf(dialog).message)
        return dialog
    }

    private fun okay(dialog: AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(0)
    }

    /** Plays the line a, b, c to a win for whoever moves first, with other cells for the opponent. */
    private fun winOn(a: Int, b: Int, c: Int): AlertDialog {
        // For winOn(4, 5, 6), others is [1, 2, 3, 7, 8, 9], so the clicks are 4, 1, 5, 2, 6; the
        // opponent holds only two cells and cannot win first.
        val others = (1..9).filter { it != a && it != b && it != c }
        play(a, others[0], b, others[1], c)
        // One second covers the delayed dialog after an animated line; a win shown at once is
        // unaffected.
        idle(1000)
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun opensTheBoard() {
        assertEquals("Turn: X", turnText())
        assertNewBoard()
    }

    @Test
    fun movesAlternateBetweenXAndZero() {
        play(1)
        assertEquals("X", cell(1).text.toString())
        assertEquals(Color.RED, cell(1).currentTextColor)
        assertFalse(cell(1).isEnabled)
        assertEquals("Turn: 0", turnText())
        play(2)
        assertEquals("0", cell(2).text.toString())
        assertEquals(Color.BLUE, cell(2).currentTextColor)
        assertFalse(cell(2).isEnabled)
        assertEquals("Turn: X", turnText())
    }

    @Test
    fun aRowWinShowsTheLineThenTheDialogAfterOneSecond() {
        play(1, 4, 2, 5, 3)
        assertEquals(View.VISIBLE, winLine().visibility)
        (1..9).forEach { assertFalse(cell(it).isEnabled) }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        idle(1000)
        okay(assertDialog("Congrats!!", "X wins"))
        // After X's win, 0 moves first and takes 1, 2, 3; destroying before the delay runs leaves
        // whichever dialog is latest not showing.
        play(1, 4, 2, 5, 3)
        controller.destroy()
        idle(1000)
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun theMiddleColumnWinShowsAtOnceWithoutAnimation() {
        // X completes 2, 5, 8; the dialog is up with no idle and the line has no animation, so
        // this case skips the one-second delay.
        play(2, 1, 5, 3, 8)
        assertDialog("Congrats!!", "X wins")
        assertEquals(View.VISIBLE, winLine().visibility)
        assertNull(winLine().animation)
        (1..9).forEach { assertFalse(cell(it).isEnabled) }
    }

    @Test
    fun aDiagonalWinForZero() {
        // X takes 1, 4, 9 and 0 completes 3, 5, 7 on its third move.
        play(1, 3, 4, 5, 9, 7)
        idle(1000)
        assertDialog("Congrats!!", "0 wins")
    }

    @Test
    fun theWinLineEndsOverTheWinningCells() {
        val lines = listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8, 9), listOf(1, 4, 7),
            listOf(3, 6, 9), listOf(1, 5, 9), listOf(3, 5, 7), listOf(2, 5, 8))
        for ((a, b, c) in lines) {
            val dialog = winOn(a, b, c)
            val line = winLine()
            val matrix = Matrix()
            // Only an animation that keeps its end state moves the drawn line, so it is run to 60
            // s, past its end, for the final matrix; otherwise the identity matrix stays.
            line.animation?.takeIf { it.fillAfter }?.let {
                it.initialize(line.width, line.height, (line.parent as View).width, (line.parent as View).height)
                it.startTime = 0
                val t = Transformation()
                it.getTransformation(60_000, t)
                matrix.set(t.matrix)
            }
            // The ends are the midpoints of the line's top and bottom edges in its own space,
            // mapped by the final matrix and then offset by its left and top.
            val ends = floatArrayOf(line.width / 2f, 0f, line.width / 2f, line.height.toFloat())
            matrix.mapPoints(ends)
            val (x1, y1) = Pair(ends[0] + line.left, ends[1] + line.top)
            val (x2, y2) = Pair(ends[2] + line.left, ends[3] + line.top)
            for (n in listOf(a, b, c)) {
                val x = cell(n).left + cell(n).width / 2f
                // x comes from the cell's own left but y from its parent's top, the offsets
                // compared with the line's left and top.
                val y = (cell(n).parent as View).top + cell(n).height / 2f
                // along projects the centre onto the segment, 0 at the first end and 1 at the
                // second, so the middle cell lies near 0.5; distance is the gap to that point and
                // must stay under 3 px.
                val along = ((x - x1) * (x2 - x1) + (y - y1) * (y2 - y1)) / ((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1))
                val distance = Math.hypot((x1 + along * (x2 - x1) - x).toDouble(), (y1 + along * (y2 - y1) - y).toDouble())
                assertTrue("line $a$b$c misses cell $n", along in 0f..1f && distance < 3)
            }
            okay(dialog)
        }
    }

    @Test
    fun aFullBoardWithoutALineIsATieAndANinthMoveWinIsNot() {
        // X holds 1, 3, 4, 8, 9 and 0 holds 2, 5, 6, 7, with no line, so the tie dialog shows with
        // no idle.
        play(1, 2, 3, 5, 4, 6, 8, 7, 9)
        (1..9).forEach { assertFalse(cell(it).isEnabled) }
        val tie = assertDialog("Its a Tie!!", "Awesome match,It was a Tie!")
        okay(tie)
        assertNewBoard()
        // Okay on a tie creates no further dialog, such as the ad's progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() === tie)

        // 0 moves first here and completes 1, 4, 7 with the ninth click, so the full board counts
        // as a win.
        play(1, 2, 3, 5, 4, 6, 8, 9, 7)
        // Before idle the tie dialog is still the latest, so no tie is reported for this full
        // board.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === tie)
        idle(1000)
        assertDialog("Congrats!!", "0 wins")
    }

    @Test
    fun okayStartsANewGameThatPlaysToAResult() {
        okay(winOn(1, 2, 3))
        assertNewBoard()
        winOn(7, 8, 9)
        assertDialog("Congrats!!", "0 wins")
    }

    @Test
    fun theFirstAndEveryThirdOkayShowsTheInterstitial() {
        // The log line is how the test sees that the stub's show() reached
        // onInterstitialDisplayed.
        val displayed = { ShadowLog.getLogsForTag("MainActivity").any { it.msg == "Interstitial ad displayed." } }
        okay(winOn(1, 2, 3))
        // The first okay creates the progress dialog, which has closed again once the looper is
        // idle.
        val progress = ShadowDialog.getLatestDialog() as ProgressDialog
        assertEquals("Loading Ad....", shadowOf(progress).message)
        assertFalse(progress.isShowing)
        assertTrue(displayed())
        // Okays 2 and 3 create no dialog and log nothing; okay 4 reuses the same progress dialog
        // and shows the ad, so the count runs 1, 4, 7.
        for (okayNumber in 2..4) {
            ShadowLog.clear()
            okay(winOn(1, 2, 3))
            assertEquals(okayNumber == 4, ShadowDialog.getLatestDialog() === progress)
            assertFalse(progress.isShowing)
            assertEquals(okayNumber == 4, displayed())
        }
        controller.destroy()
        // The field is private and read by reflection; after the activity is destroyed the ad must
        // report itself invalidated.
        val ad = MainActivity::class.java.getDeclaredField("interstitialAd").apply { isAccessible = true }.get(activity)
        assertTrue((ad as InterstitialAd).isAdInvalidated)
    }

    @Test
    fun infoOpensThePrivacyPolicy() {
        activity.findViewById<View>(R.id.info).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://privacy-policy.example/privacy.html"), intent.data)
    }
}
