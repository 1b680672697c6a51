/*
 * Runs a once-per-second countdown to a reservation's expiration time. Each tick is handed to a
 * subclass as hours, minutes, seconds and a formatted string, and onFinish follows at the end.
 * startTimer() cancels any previous countdown first, so at most one runs per Timer. stopTimer()
 * cancels without calling onFinish.
 */
package eu.quatavan.model.reservation;

import android.os.CountDownTimer;
import android.util.Log;

import eu.quatavan.rest.model.reservation.ReservationDetails;

import java.util.Date;
import java.util.Locale;

public class ReservationUtils {

    public static abstract class Timer {
        private static final String TAG = Timer.class.getName();

        int mIdUser;
        ReservationDetails mReservation;
        CountDownTimer mTimer;

        public Timer(ReservationDetails details, int idUser) {
            mReservation = details;
            mIdUser = idUser;
        }

        /**
         * Nothing starts when there is no reservation or when the expiry is less than one whole
         * second away. The remaining time is truncated to seconds, so 2.9 s gives a 2 s countdown
         * and 0.9 s gives 0, which returns.
         */
        public void startTimer() {
            stopTimer();

            if (mReservation == null) {
                return;
            }

            Date now = new Date();
            Date expire = mReservation.dtExpiration;
            long diff = (expire.getTime() - now.getTime()) / 1000; // sec
            if (diff <= 0) {
                return;
            }

            mTimer = new CountDownTimer(diff * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Example: 3,725,000 ms left gives 3725 s, h = 1 with 125 s remaining, m = 2,
                    // s = 5, formatted as 01h 02m 05s. Under an hour the hours part is dropped, as
                    // in 02m 05s.
                    int sec = (int)(millisUntilFinished / 1000);
                    int h = (int) Math.floor(sec / (float)3600);
                    sec -= h * 3600;
                    int m = (int) Math.floor(sec / 60f);
                    sec -= m * 60;

                    // A NullPointerException from the subclass's onTick is dropped, so that tick
                    // is skipped while the countdown continues.
                    try {
                        String formatted = h > 0 ? String.format(Locale.getDefault(), "%02dh %02dm %02ds", h, m, sec)
                                : String.format(Locale.getDefault(), "%02dm %02ds", m, sec);

                        Timer.this.onTick(h, m, sec, formatted);
                    } catch (NullPointerException ignore) {}
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "Reservation timer finish");
                    ReservationUtils.Timer.this.onFinish();
                }
            }.start();
            Log.d(TAG, "Reservation timer start");
        }

        /**
         * Does nothing when no countdown is running; nulling the field lets the next startTimer
         * create a fresh one.
         */
        public void stopTimer() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        abstract public void onTick(int h, int m, int s, String time);

        abstract public void onFinish();
    }
}
