/*
 * Runs a two-player tic-tac-toe game on nine TextView cells, placing X and 0 alternately and
 * checking for a completed line after every tap. A win shows an animated line and a dialog, a full
 * board with no line shows a tie dialog, and both dialogs reset the board. The line flags (row1 to
 * dig2), the turn string and the dialog builder are shared state that check, draw, winnerFun and
 * reset read and write in that order. An interstitial ad is loaded after every third confirmed
 * win, and its listener closes the progress dialog whatever the load outcome.
 */
package com.eldavex.xando

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    // Mark the next tap places; it switches between "X" and "0" (the digit zero), and check
    // compares cell text against these same strings.
    var turn:String = "X"
    // Rebuilt on every check call; winnerFun and the col2 branch set its message, so they must run
    // only after check has assigned it.
    private lateinit var b: AlertDialog.Builder
    private var interstitialAd: InterstitialAd? = null
    // Shown while an ad loads; every listener callback dismisses it so the board is not left
    // covered after a load, display or failure.
    private lateinit var dialog : ProgressDialog
    // Starts at 2 so the first win's OKAY raises it to 3 and loads an ad; later loads follow at 6,
    // 9 and so on.
    private var counter=2
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        supportActionBar?.hide()

        setContentView(R.layout.activity_main)
        dialog= ProgressDialog(this)
        AudienceNetworkInitializeHelper.initialize(this)
        // Instantiate an InterstitialAd object.
        this.interstitialAd = InterstitialAd(this, "YOUR_PLACEMENT_ID")
        // Each callback dismisses the progress dialog, so whichever event arrives first clears it.
        interstitialAd!!.setAdListener(object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad) {
                // Interstitial ad displayed callback
                Log.e(TAG, "Interstitial ad displayed.")
                dialog.dismiss()
            }

            override fun onInterstitialDismissed(ad: Ad) {
                // Interstitial dismissed callback
                Log.e(TAG, "Interstitial ad dismissed.")
                dialog.dismiss()
            }

            override fun onError(ad: Ad, adError: AdError) {
                // Ad error callback
                Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage())
                dialog.dismiss()
            }

            // Loading starts only from the win dialog's OKAY button, so the ad is shown as soon as
            // it arrives unless it was invalidated in the meantime.
            override fun onAdLoaded(ad: Ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d(TAG, "Interstitial ad is loaded and ready to be displayed!")
                dialog.dismiss()
                // Show the ad
                if(!interstitialAd!!.isAdInvalidated)
                interstitialAd!!.show()
            }

            override fun onAdClicked(ad: Ad) {
                // Ad clicked callback

                Log.d(TAG, "Interstitial ad clicked!")
                dialog.dismiss()
            }

            override fun onLoggingImpression(ad: Ad) {
                // Ad impression logged callback
                Log.d(TAG, "Interstitial ad impression logged!")
                dialog.dismiss()
            }
        })

        // Must run before any reset, because reset writes to the lateinit Animation fields
        // assigned here; it also starts the grid line animations.
        initAnimators()
        findViewById<TextView>(R.id.turnText).text="Turn: $turn"
        writeListeners()

        findViewById<TextView>(R.id.info).run {
            setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW)
                val url = "https://privacy-policy.example/privacy.html"
                intent.data = Uri.parse(url)
                startActivity(intent)
            }
        }

    }
    // Initialised at construction, before onCreate runs, so the ad callbacks can use it even
    // though it is declared later.
    private val TAG = MainActivity::class.java.simpleName

    // Posts a check on the current thread's looper that shows the interstitial only if it exists,
    // has loaded and is not invalidated.
    private fun showAdWithDelay() {
        /**
         * Here is an example for displaying the ad with delay.
         */
        Handler().postDelayed(
            {
                // Checking if ad is loaded to avoid crash
                if (interstitialAd != null && interstitialAd!!.isAdLoaded && !interstitialAd!!.isAdInvalidated) {
                    // Show the ad
                    interstitialAd!!.show()
                }
            },
            15 * 60 * 1000L // 15 minute delay
        )
    }

    // Releases the interstitial before the activity is torn down.
    override fun onDestroy() {
        if (interstitialAd != null) {
            interstitialAd!!.destroy()
        }
        super.onDestroy()
    }
    // Gives all nine cells the same tap handler from write.
    private fun writeListeners(){
        findViewById<TextView>(R.id.one).run { write(this) }
        findViewById<TextView>(R.id.two).run { write(this) }
        findViewById<TextView>(R.id.three).run { write(this) }
        findViewById<TextView>(R.id.four).run { write(this) }
        findViewById<TextView>(R.id.five).run { write(this) }
        findViewById<TextView>(R.id.six).run { write(this) }
        findViewById<TextView>(R.id.seven).run { write(this) }
        findViewById<TextView>(R.id.eight).run { write(this) }
        findViewById<TextView>(R.id.nine).run { write(this) }
    }
// One animation per winning line; winnerFun sets fillAfter so winLine stays at its end position,
// and reset clears it again.
private lateinit var moveDown:Animation
private lateinit var moveUp:Animation
private lateinit var moveLeft:Animation
private lateinit var moveRight:Animation
private lateinit var turnRight:Animation
private lateinit var turnLeft:Animation
    private lateinit var center:Animation

    // Loads every animation once; animVal and sideAnimVal are each started on several views, so
    // those views share one Animation object.
    private fun initAnimators() {
        val animVal =
            AnimationUtils.loadAnimation(applicationContext, R.anim.line_down)
        val sideAnimVal =
            AnimationUtils.loadAnimation(applicationContext, R.anim.line_side)
        moveDown=AnimationUtils.loadAnimation(this, R.anim.move_down)
        moveUp=AnimationUtils.loadAnimation(this, R.anim.move_up)
        moveLeft=AnimationUtils.loadAnimation(this, R.anim.move_left)
        moveRight=AnimationUtils.loadAnimation(this, R.anim.move_right)
        turnRight=AnimationUtils.loadAnimation(this, R.anim.turn_right)
        turnLeft=AnimationUtils.loadAnimation(this, R.anim.turn_left)
        center=AnimationUtils.loadAnimation(this, R.anim.center)
        findViewById<View>(R.id.line1).startAnimation(animVal)
        findViewById<View>(R.id.line2).startAnimation(animVal)
        findViewById<View>(R.id.line3).startAnimation(animVal)
        findViewById<View>(R.id.line4).startAnimation(animVal)
        findViewById<View>(R.id.line5).startAnimation(animVal)
        findViewById<View>(R.id.line6).startAnimation(animVal)
        findViewById<View>(R.id.side1).startAnimation(sideAnimVal)
        findViewById<View>(R.id.side2).startAnimation(sideAnimVal)
    }


    // Each flag records a completed line; check sets at most one per call, reset clears all of
    // them, and draw reads them to tell a tie from a win.
    var row1 = false
    var row2 = false
    var row3 = false
    var col1 = false
    var col2 = false
    var col3 = false
    var dig1 = false
    var dig2 = false

    // Each tap disables the cell so it cannot be overwritten, flips turn and then calls check;
    // turnText is updated after check, so on a win it already names the other player.
    private fun write(v: TextView) {
        v.setOnClickListener(View.OnClickListener {
            if (turn == "X") {
                v.setTextColor(Color.RED)
                v.text = "X"
                v.isEnabled = false
                turn = "0"
                check()
                findViewById<TextView>(R.id.turnText).text="Turn: $turn"

            } else {
                v.setTextColor(Color.BLUE)
                v.text = "0"
                v.isEnabled = false
                turn = "X"
                check()
                findViewById<TextView>(R.id.turnText).text="Turn: $turn"
            }

        })

    }

    // A cell counts as empty when its text is a single space, as reset writes it; a tie needs all
    // nine filled and no line flag set.
    private fun draw() {
        if (one.text != " " && two.text != " " && three.text != " " && four.text != " " && five.text != " " && six.text != " " && seven.text != " " && eight.text != " " && nine.text != " ") {
            if (!row1 && !row2 && !row3 && !col1 && !col2 && !col3 && !dig1 && !dig2) {
                disableBoard()
                AlertDialog.Builder(this)
                    .setTitle("Its a Tie!!")
                    .setMessage("Awesome match,It was a Tie!")
                    .setPositiveButton("okay",
                        object : DialogInterface.OnClickListener {
                            // The tie dialog resets the board directly without touching counter,
                            // so ties never lead to an ad load.
                            override fun onClick(
                                di: DialogInterface,
                                i: Int
                            ) {
                                reset()
                            }
                        }
                    )
                    .setCancelable(false)
                    .show()
            }
        }
    }


    // The lines are tested in a fixed order (rows, then columns, then diagonals), and the first
    // match sets its flag; a flag stays set until reset.
    private fun check() {
        // a line of blanks does not count and the next line is checked
        if ((one.text == two.text) && (two.text == three.text) && one.text != " ") {
            row1 = true
        } else if ((four.text == five.text) && (five.text == six.text) && four.text != " ") {
            row2 = true
        } else if ((seven.text == eight.text) && (eight.text == nine.text) && nine.text != " ") {
            row3 = true
        } else if ((one.text == four.text) && (four.text == seven.text) && four.text != " ") {
            col1 = true
        } else if ((two.text == five.text) && (five.text == eight.text) && two.text != " ") {
            col2 = true
        } else if ((three.text == six.text) && (six.text == nine.text) && three.text != " ") {
            col3 = true
        } else if ((one.text == five.text) && (five.text == nine.text) && one.text != " ") {
            dig1 = true
        } else if ((three.text == five.text) && (five.text == seven.text) && three.text != " ") {
            dig2 = true
        }
        // Built on every call, but it is only shown when one of the line flags is set.
        b= AlertDialog.Builder(this)
        b.setPositiveButton("OKAY",object: DialogInterface.OnClickListener{
            override fun onClick(di: DialogInterface?, i: Int) {
                // Worked example: counter goes 2 to 3 on the first win, 3 % 3 == 0, so the ad
                // loads; wins two and three give 4 and 5 and skip the load.
                counter++
                if(counter%3==0){
                    dialog.setMessage("Loading Ad....")
                    dialog.show()
                    dialog.setCancelable(false)
                    dialog.setCanceledOnTouchOutside(false)
                    interstitialAd!!.loadAd()
                }

                // Runs right after the load request, so an ad that arrives later appears over an
                // already cleared board.
                reset()
            }
        })
        b.setCancelable(false)
        b.setTitle("Congrats!!")
        // The first true flag chooses both the winner text and the animation that moves winLine
        // onto that line.
        when{
            row1 -> { winnerFun(one.text,moveUp)}
            row2 -> { winnerFun(five.text,center) }
            row3 -> { winnerFun(nine.text,moveDown) }
            col1 -> { winnerFun(one.text,moveLeft) }
            // The col2 case animates nothing: winLine is made visible where the layout places it,
            // and the dialog opens at once instead of after a delay.
            col2 -> { disableBoard()
                b.setMessage("${two.text} wins")
                winLine.setVisibility(View.VISIBLE)
                b.show()
            }
            col3 -> { winnerFun(three.text,moveRight) }
            dig1 -> { winnerFun(one.text,turnLeft) }
            dig2 -> { winnerFun(three.text,turnRight) }
        }
        // Always called, but after a win it does nothing because a line flag is set.
        draw()
    }

    // fillAfter is set before the animation starts so the line stays on the winning cells. The
    // dialog waits 1000 ms so the animation can be seen, and it is skipped if the activity is
    // finishing or destroyed by then.
    private fun winnerFun(t:CharSequence,animVal: Animation){
        winLine.setVisibility(View.VISIBLE)
        animVal.setFillAfter(true)
        findViewById<View>(R.id.winLine).startAnimation(animVal)
        disableBoard()
        b.setMessage("$t wins")
        Handler().postDelayed(object :Runnable{
            override fun run() {
               if (!isFinishing && !isDestroyed) b.show()
            }
        },1000)
    }

    // Stops further taps once a result is decided; reset is the only place that enables the cells
    // again.
    private fun disableBoard() {
        one.isEnabled = false
        two.isEnabled = false
        three.isEnabled = false
        four.isEnabled = false
        five.isEnabled = false
        six.isEnabled = false
        seven.isEnabled = false
        eight.isEnabled = false
        nine.isEnabled = false
    }

    // Writes the single space that check and draw treat as empty, clears every flag so check can
    // detect the next game, enables the cells, hides winLine and turns off fillAfter so the next
    // win animates from the start.
    private fun reset() {
        one.text = " "
        two.text = " "
        three.text = " "
        four.text = " "
        five.text = " "
        six.text = " "
        seven.text = " "
        eight.text = " "
        nine.text = " "
        dig1 = false
        dig2 = false
        row2 = false
        row1 = false
        row3 = false
        col1 = false
        col2 = false
        col3 = false
        one.isEnabled = true
        two.isEnabled = true
        three.isEnabled = true
        four.isEnabled = true
        five.isEnabled = true
        six.isEnabled = true
        seven.isEnabled = true
        eight.isEnabled = true
        nine.isEnabled = true
        winLine.setVisibility(View.GONE)
        moveDown.setFillAfter(false)
        moveUp.setFillAfter(false)
        moveRight.setFillAfter(false)
        moveLeft.setFillAfter(false)
        turnLeft.setFillAfter(false)
        turnRight.setFillAfter(false)
        center.setFillAfter(false)

    }
}
