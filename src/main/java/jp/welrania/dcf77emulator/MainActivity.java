/*
 * Emulates a DCF77 time-code signal as sound. A 15500 Hz sine plays once per second, starting at
 * quarter amplitude for 0.1 s to send a 0 bit or 0.2 s to send a 1 bit, and the bits code the
 * coming minute in CET or, when the second radio button is chosen, CEST. onCreate builds four
 * static AudioTracks through frchange and generateBuffer. The runnable, posted on the UI handler
 * between onResume and onPause, waits for each new UTC second, derives the bit and shows the local
 * date and time. Each beep method starts a thread that, under the activity lock it shares with
 * audiorelease, stops whichever track is playing and restarts the one for the current bit.
 */
package jp.welrania.dcf77emulator;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Calendar;
import java.util.TimeZone;

public class MainActivity extends Activity {
	
	/**
	 * Peak level of the sine as a fraction of full scale; generateBuffer scales by 32767, so
	 * full-amplitude samples peak near 16383 and the quarter-amplitude head near 4095.
	 */
	private static final double amplification = 0.50;
	
	/**
	 * Bits per sample; frchange divides it by 8 to get bytes when sizing each track.
	 */
	protected static final int BITRATE = 16;
	protected static final int CHANNEL = 2;
	
	/**
	 * The 590 and 591 tracks carry a 0.1 s or 0.2 s reduced head and then keep sounding long
	 * enough to cover second 59, which gets no call of its own; 00 and 01 are the ordinary 0 and 1
	 * pulses. All four are created in frchange and set to null by audiorelease.
	 */
	private AudioTrack audioTrack590 = null;
	private AudioTrack audioTrack591 = null;
	private AudioTrack audioTrack01 = null;
	private AudioTrack audioTrack00 = null;
	
	/**
	 * Sample array refilled by each generateBuffer call; audiorelease sets it to null, and the
	 * beep threads read that as the sign that the tracks are gone.
	 */
	protected short[] buffer = null;
	/**
	 * Samples per second; 44100 keeps the 15500 Hz tone below the 22050 Hz Nyquist limit.
	 */
	protected int SAMPLERATE = 44100 ;

	private double frequency = 15500;
	private AdView mAdView;
	/**
	 * 1 for CET (UTC+1), 2 for CEST (UTC+2). The runnable adds an extra hour for 2, and the value
	 * picks which of seconds 17 and 18 sends a 1.
	 */
	private int dstflag = 1;

	/**
	 * Created anew in each onResume on the main thread, so the runnable and its view updates run
	 * there.
	 */
	private Handler handler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Initialize the Google Mobile Ads SDK.
		MobileAds.initialize(this,
				new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus initStatus) {}
				});
		
		mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		RadioGroup group = findViewById(R.id.group);
		 
		// Only the stored string "2" selects the second option; any other value, or a missing key,
		// keeps dstflag at 1.
		SharedPreferences data = getSharedPreferences("pref", MODE_PRIVATE);
		String sd = data.getString("key", "");
		
		if(sd.equals("2")){
			dstflag = 2;
			group.check(R.id.dst2);
		}
		
	    // Each change updates dstflag at once, so the next second's bits use it, and stores "1" or
	    // "2" synchronously with commit.
	    group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	                @Override
	                public void onCheckedChanged(RadioGroup group, int checkedId) {
	        			SharedPreferences data = getSharedPreferences("pref", MODE_PRIVATE);
	        			SharedPreferences.Editor editor = data.edit();
	                	switch (checkedId) {
	                        case R.id.dst1:
	                        	dstflag = 1;
	                        	editor.putString("key", "1");
	    	        			editor.commit();
	                            break;                      
	                        case R.id.dst2:
	                        	dstflag = 2;
	                        	editor.putString("key", "2");
	    	        			editor.commit();
	                            break;                      
	                        default:                                
	                            break;
	                    }
	                	
	                }            
	            });

	    // Keeps the screen on so the activity is not paused, which would remove the runnable and
	    // stop the signal.
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		frchange();
	}
	
	/**
	 * Each block fills buffer through generateBuffer, creates a MODE_STATIC track and copies the
	 * whole array in, after which buffer can be regenerated for the next track. The argument is
	 * subtracted from 1 or 2 seconds to give the reduced head: 1.8 and 0.8 give 0.2 s (a 1 bit),
	 * 1.9 and 0.9 give 0.1 s (a 0 bit).
	 */
	public void frchange(){
		
		generateBuffer(1.8);
		// 16 / 8 = 2 bytes per sample, times 2, gives buffer.length * 4 bytes, at least the
		// buffer.length * 2 bytes that the write below copies.
		int STREAM_BUFF_SIZE = (buffer.length * 2 * BITRATE / 8);
		audioTrack591 = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, STREAM_BUFF_SIZE, AudioTrack.MODE_STATIC);
		audioTrack591.write(buffer, 0, buffer.length);	
		
		generateBuffer(1.9);
		STREAM_BUFF_SIZE = (buffer.length * 2 * BITRATE / 8);
		audioTrack590 = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, STREAM_BUFF_SIZE, AudioTrack.MODE_STATIC);
		audioTrack590.write(buffer, 0, buffer.length);	

		generateBuffer(0.8);
		STREAM_BUFF_SIZE = (buffer.length * 2 * BITRATE / 8);
		audioTrack01 = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, STREAM_BUFF_SIZE, AudioTrack.MODE_STATIC);
		audioTrack01.write(buffer, 0, buffer.length);

		generateBuffer(0.9);
		STREAM_BUFF_SIZE = (buffer.length * 2 * BITRATE / 8);
		audioTrack00 = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, STREAM_BUFF_SIZE, AudioTrack.MODE_STATIC);
		audioTrack00.write(buffer, 0, buffer.length);
		
	}

	
	@Override
	protected void onResume() {
		// Posting at once starts the per-second loop; the handler is recreated each time, so
		// onPause removes callbacks from the handler in use.
		if (mAdView != null) {
			mAdView.resume();
		}
		super.onResume();
		handler = new Handler();
		handler.post(runnable);
	}

	@Override
	protected void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
		// Stops the per-second posting; a pulse already started keeps playing until its buffer
		// ends.
		handler.removeCallbacks(runnable);
	}
	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
		// audiorelease takes the activity lock, so it waits for any beep thread in the middle of
		// starting a track; the process is then ended outright.
		audiorelease();
		System.exit(0);
	}
	/**
	 * Handles one UTC second per run and reposts itself afterwards.
	 */
	private final Runnable runnable = new Runnable() {
	
	@Override
	public void run() {
		Calendar calendar = Calendar.getInstance();
		// Read once from the local clock; the loop compares later UTC readings with it, and the
		// two seconds fields agree in any zone offset by whole minutes.
		int cursec = calendar.get(Calendar.SECOND);
		// The counter is stepped back on each wait, so the body repeats until the else branch has
		// run exactly once.
		for(int i = 0; i < 1; i++){
			Calendar calendarutc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Calendar calendarjp = Calendar.getInstance();
			int utcsec = calendarutc.get(Calendar.SECOND);
			// wait until the next second begins
			if(cursec == utcsec) {
				i--;
				try{
					Thread.sleep(1);
				} catch(InterruptedException e){
					e.printStackTrace();
				}
			} else {
					
				// Two-digit year from the third and fourth characters of the four-digit year; 2024
				// gives 24.
				int year = Integer.parseInt(Integer.toString(calendarutc.get(Calendar.YEAR)).substring(2, 4));
				int month = (calendarutc.get(Calendar.MONTH) + 1);
				int mday = calendarutc.get(Calendar.DATE);
				int hour = calendarutc.get(Calendar.HOUR_OF_DAY);
				int minute = calendarutc.get(Calendar.MINUTE);
				// DAY_OF_WEEK runs from Sunday 1 to Saturday 7; subtracting one and mapping 0 to 7
				// gives Monday 1 to Sunday 7.
				int wday = calendarutc.get(Calendar.DAY_OF_WEEK) - 1;
				if (wday == 0) wday = 7;
				
				// The bits sent during a minute describe the next minute, so one minute is added,
				// then one hour for CET and one more for CEST, each carrying into the day. For
				// example, 23:59 UTC with dstflag 1 gives minute 0, hour 24 wrapped to 0 with mday
				// and wday advanced, then hour 1: 01:00 of the next day.
				minute++; if(minute > 59){ minute = 0 ; hour++;}//autominute ++
				if(hour > 23) { hour = 0 ; mday++ ; wday++;}//autohour ++
				hour++;if(hour > 23) { hour = 0 ; mday++ ; wday++;}//autohour ++
				if(dstflag == 2){ hour++;if(hour > 23) { hour = 0 ; mday++ ; wday++;}}//autohour ++
				// The month length comes from the UTC month before rollover, so day 32 after 31
				// January becomes 1 February.
				if(mday > calendarutc.getActualMaximum(Calendar.DATE)){ mday = 1 ; month+=1;}
				// Sunday (7) plus one day wraps to Monday (1).
				if(wday > 7){ wday = 1;}
				// Calendar.DECEMBER is 11, so month 13 wraps to January of the next year, and year
				// 100 then wraps to 0.
				if(month > Calendar.DECEMBER + 1 ){ month = 1; year += 1;}
				if(year > 99) { year = 0;}
				
				// These values come from the default time zone and feed only the text views, not
				// the transmitted bits.
				int jst_year = calendarjp.get(Calendar.YEAR);
				int jst_month = calendarjp.get(Calendar.MONTH) + 1;
				int jst_mday = calendarjp.get(Calendar.DATE);
				int jst_hour = calendarjp.get(Calendar.HOUR_OF_DAY);

				int jst_wday = calendarjp.get(Calendar.DAY_OF_WEEK) - 1;
				int jst_date = calendarjp.get(Calendar.DAY_OF_YEAR);
				int jst_minute = calendarjp.get(Calendar.MINUTE);
				
				String jst_week = "";
				switch(jst_wday){				
					case Calendar.SUNDAY - 1:		jst_week = "Sunday ";		break;
					case Calendar.MONDAY - 1:		jst_week = "Monday ";		break;
					case Calendar.TUESDAY - 1:		jst_week = "Tuesday ";		break;
					case Calendar.WEDNESDAY - 1:	jst_week = "Wednesday ";	break;
					case Calendar.THURSDAY - 1:		jst_week = "Thursday ";		break;
					case Calendar.FRIDAY - 1:		jst_week = "Friday ";		break;
					case Calendar.SATURDAY - 1:		jst_week = "Saturday ";		break;
				}
				String jst_month_x = "";
				switch(jst_month){
				case Calendar.JANUARY + 1:		jst_month_x = "January ";		break;
				case Calendar.FEBRUARY + 1:		jst_month_x = "February ";		break;
				case Calendar.MARCH + 1:		jst_month_x = "March ";			break;
				case Calendar.APRIL + 1:		jst_month_x = "April ";			break;
				case Calendar.MAY + 1:			jst_month_x = "May ";			break;
				case Calendar.JUNE + 1:			jst_month_x = "June ";			break;
				case Calendar.JULY + 1:			jst_month_x = "July ";			break;
				case Calendar.AUGUST + 1:		jst_month_x = "August ";		break;
				case Calendar.SEPTEMBER + 1:	jst_month_x = "September ";		break;
				case Calendar.OCTOBER + 1:		jst_month_x = "October ";		break;
				case Calendar.NOVEMBER + 1:		jst_month_x = "November ";		break;
				case Calendar.DECEMBER + 1:		jst_month_x = "December ";		break;
				}
				

				//DCF77 bits
				int m1 = ((minute / 10) % 2);
				// Each variable holds one binary digit of a BCD field: m1 to m3 are bits 1, 2 and
				// 4 of the minute's tens digit, and m4 to m7 are bits 1, 2, 4 and 8 of its units
				// digit. The h, da, mo, yt and y groups split their fields the same way and feed
				// the parity sums and the single-bit cases below.
				int m2 = (((minute / 10) / 2) % 2);
				int m3 = (((minute / 10) / 2 / 2) % 2);
				int m4 = ((minute % 10) % 2);
				int m5 = (((minute % 10) / 2) % 2);
				int m6 = ((((minute % 10) / 2) / 2) % 2); 
				int m7 = (((((minute % 10) / 2) / 2) / 2) % 2); 
				
				int h1 = ((hour / 10) % 2);
				int h2 = (((hour / 10) / 2) % 2);
				int h3 = ((hour % 10) % 2);
				int h4 = (((hour % 10) / 2) % 2);
				int h5 = ((((hour % 10) / 2) / 2) % 2); 
				int h6 = (((((hour % 10) / 2) / 2) / 2) % 2); 
				
				int da1 = ((mday / 10) % 2);
				int da2 = (((mday / 10) / 2) % 2);
				int da3 = ((mday % 10) % 2);
				int da4 = (((mday % 10) / 2) % 2);
				int da5 = ((((mday % 10) / 2) / 2) % 2); 
				int da6 = (((((mday % 10) / 2) / 2) / 2) % 2); 

				// wday is 1 to 7, so its three bits are its plain binary value.
				int dw1 = (wday % 10) % 2;
				int dw2 = ((wday % 10) / 2) % 2;
				int dw3 = (((wday % 10) / 2) / 2) % 2;

				// Tens digit of the month, 0 or 1.
				int mt = (month / 10) % 2;
				int mo1 = (month % 10) % 2;
				int mo2 = ((month % 10) / 2) % 2;
				int mo3 = (((month % 10) / 2) / 2) % 2;
				int mo4 = ((((month % 10) / 2) / 2) / 2) % 2; 
				
				int yt1 = (year / 10) % 2;
				int yt2 = ((year / 10) / 2) % 2;
				int yt3 = (((year / 10) / 2) / 2) % 2;
				int yt4 = ((((year / 10) / 2) / 2) / 2) % 2; 
				
				int y1 = (year % 10) % 2;
				int y2 = ((year % 10) / 2) % 2;
				int y3 = (((year % 10) / 2) / 2) % 2;
				int y4 = ((((year % 10) / 2) / 2) / 2) % 2;
				
				TextView textview = findViewById(R.id.textview1);
				textview.setText(jst_week + jst_mday + "\n" + jst_month_x + jst_year);
				
				TextView textview2 = findViewById(R.id.textview2);
				textview2.setText("Julian Day: " + jst_date);
				
				TextView textview3 = findViewById(R.id.textview3);
				// Shows the local hour and minute but the UTC second, which is the second being
				// sent.
				textview3.setText( (jst_hour < 10 ? "0" : "") + jst_hour + ":" + (jst_minute < 10 ? "0" : "") + jst_minute + ":" + (utcsec < 10 ? "0" : "") + utcsec);
				
				
				// Seconds 0, 15, 16 and 19 always send 0, second 20 always sends 1, seconds 1 to
				// 14 send a fixed pattern that does not depend on the time, and 17 and 18 flag
				// CEST or CET. Seconds 21 to 58 send the BCD fields, least significant bit first.
				// Second 59 has no case, so the long track started at 58 keeps sounding through
				// it.
				switch(utcsec){		
				case 20:
				case 13:
				case 11:
				case 10:
				case 9:
				case 8:
				case 7:
				case 5:
				case 4:
				case 3:	
					beep01();
					break;
				case 19:
				case 16:
				case 15:
				case 14:
				case 12:
				case 6:
				case 2:
				case 1:
				case 0:	
					beep00();
					break;
				case 18:
					if(dstflag == 1){
						beep01();
					} else {
						beep00();
					}
					break;
				case 17:
					if(dstflag == 2){
						beep01();
					} else {
						beep00();
					}
					break;
				case 58:
					// date parity bit, followed by the silent second 59
					if((da2 ^ da1 ^ da6 ^ da5 ^ da4 ^ da3 ^ dw3 ^ dw2 ^ dw1 ^ mt ^ mo4 ^ mo3 ^ mo2 ^ mo1 ^ yt4 ^ yt3 ^ yt2 ^ yt1 ^ y4 ^ y3 ^ y2 ^ y1) == 1){
						beep591();
					} else {
						beep590();
					}
					break;
				// Each case tests one BCD bit by comparing a remainder. For year 24, second 54
				// sees 24 % 20 = 4 and sends 0, and second 55 sees 24 % 40 = 24 and sends 1,
				// giving tens digit 2.
				case 57:
					if(year >= 80) beep01(); else beep00();
					break;
				case 56:
					if(year % 80 >= 40) beep01(); else beep00();
					break;
				case 55:
					if(year % 40 >= 20) beep01(); else beep00();
					break;
				case 54:
					if(year % 20 >= 10) beep01(); else beep00();
					break;
				case 53:
					if((year % 10) >= 8) beep01(); else beep00();
					break;
				// The 4 bit of the units digit; units 7 gives 7 % 8 = 7, which is at least 4, so a
				// 1 is sent.
				case 52:
					if((year % 10) % 8 >= 4) beep01(); else beep00();
					break;
				case 51:
					if((year % 10) % 4 >= 2) beep01(); else beep00();
					break;
				case 50:
					if(y1 >= 1) beep01(); else beep00();
					break;
				case 49:
					if(month % 20 >= 10) beep01(); else beep00();
					break;
				case 48:
					if((month % 10) >= 8) beep01(); else beep00();
					break;
				case 47:
					if((month % 10) % 8 >= 4) beep01(); else beep00();
					break;
				case 46:
					if((month % 10) % 4 >= 2) beep01(); else beep00();
					break;
				case 45:
					if(mo1 >= 1) beep01(); else beep00();
					break;
				case 44:
					if(wday >= 4) beep01(); else beep00();
					break;
				case 43:
					if(wday % 4  >= 2) beep01(); else beep00();
					break;
				case 42:
					if(wday % 2  >= 1) beep01(); else beep00();
					break;
				// mday >= 20 tests the 2 bit of the tens digit, which holds because mday never
				// exceeds 31.
				case 41:
					if(mday >= 20) beep01(); else beep00();
					break;
				case 40:
					if(mday % 20 >= 10) beep01(); else beep00();
					break;
				case 39:
					if((mday % 10) >= 8) beep01(); else beep00();
					break;
				case 38:
					if((mday % 10) % 8 >= 4) beep01(); else beep00();
					break;
				case 37:
					if((mday % 10) % 4 >= 2) beep01(); else beep00();
					break;
				case 36:
					if(da3 >= 1) beep01(); else beep00();
					break;
				// Even parity: a 1 is sent when the six hour bits hold an odd number of ones. Hour
				// 13 has the units bit 1, the units bit 2 and the tens bit 1 set, three ones, so a
				// 1 is sent.
				case 35:
					if((h2 ^ h1 ^ h6 ^ h5 ^ h4 ^ h3) == 1) beep01(); else beep00();
					break;
				case 34:
					if(hour >= 20) beep01(); else beep00();
					break;
				case 33:
					if(hour % 20 >= 10) beep01(); else beep00();
					break;
				case 32:
					if((hour % 10) >= 8) beep01(); else beep00();
					break;
				case 31:
					if((hour % 10) % 8 >= 4) beep01(); else beep00();
					break;
				case 30:
					if((hour % 10) % 4 >= 2) beep01(); else beep00();
					break;
				case 29:
					if(h3 >= 1) beep01(); else beep00();
					break;
				// The same even parity over the seven minute bits.
				case 28:
					if((m3 ^ m2 ^ m1 ^ m7 ^ m6 ^ m5 ^ m4) == 1) beep01(); else beep00();
					break;
				case 27:
					if(minute >= 40) beep01(); else beep00();
					break;
				case 26:
					if(minute % 40 >= 20) beep01(); else beep00();
					break;
				case 25:
					if(minute % 20 >= 10) beep01(); else beep00();
					break;
				case 24:
					if((minute % 10) >= 8) beep01(); else beep00();
					break;
				case 23:
					if((minute % 10) % 8 >= 4) beep01(); else beep00();
					break;
				case 22:
					if((minute % 10) % 4 >= 2) beep01(); else beep00();
					break;
				case 21:
					if(m4 >= 1) beep01(); else beep00();
					break;
				}
	
		    }

		}
		// The 700 ms delay covers the work above plus timer drift, so the next run starts before
		// the following second and waits out the rest in the loop.
		handler.postDelayed(runnable, 700);

	}
};
	
	
	/**
	 * Runs on its own thread so the stop, rewind and play calls do not hold up the runnable on the
	 * UI thread.
	 */
	public void beep00() {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// buffer is cleared first in audiorelease, so a null here means the tracks
						// are released and nothing is played. The lock keeps audiorelease out until
						// the pulse has started.
						synchronized (MainActivity.this) {
							if(buffer != null && audioTrack00 != null && audioTrack01 != null && audioTrack590 != null  && audioTrack591 != null){
								audiostop();
								Thread.sleep(0);
								// A static track that has played to its end must be rewound with
								// reloadStaticData before play can start it again from the first
								// sample.
								audioTrack00.reloadStaticData();
								audioTrack00.play();
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Like beep00, but plays the track with the 0.2 s head, a 1 bit.
	 */
	public void beep01() {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						synchronized (MainActivity.this) {
							if(buffer != null && audioTrack00 != null && audioTrack01 != null && audioTrack590 != null  && audioTrack591 != null){
								audiostop();
								Thread.sleep(0);
								audioTrack01.reloadStaticData();
								audioTrack01.play();
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Plays at second 58 when the date parity is 0: a 0.1 s head, then tone through second 59.
	 */
	public void beep590() {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						synchronized (MainActivity.this) {
							if(buffer != null && audioTrack00 != null && audioTrack01 != null && audioTrack590 != null  && audioTrack591 != null){
								audiostop();
								Thread.sleep(0);
								audioTrack590.reloadStaticData();
								audioTrack590.play();
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Plays at second 58 when the date parity is 1: a 0.2 s head, then tone through second 59.
	 */
	public void beep591() {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						synchronized (MainActivity.this) {
							if(buffer != null && audioTrack00 != null && audioTrack01 != null && audioTrack590 != null  && audioTrack591 != null){
								audiostop();
								Thread.sleep(0);
								audioTrack591.reloadStaticData();
								audioTrack591.play();
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops only the tracks that report playing, so a new pulse never overlaps the previous one.
	 * Callers hold the activity lock and have checked that every track is non-null.
	 */
	public void audiostop(){
		if (audioTrack590.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack590.stop();
		}
		if (audioTrack591.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack591.stop();
		}
		if (audioTrack01.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack01.stop();
		}
		if (audioTrack00.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack00.stop();
		}
	}
	
    /**
     * Synchronized on the activity, the monitor the beep threads take, so no track is released
     * while a beep thread is using it. Setting buffer to null first makes any later beep thread
     * skip playing.
     */
    public synchronized void audiorelease(){

		if(buffer != null){
			buffer = null;
		}
		
		if(audioTrack590 != null){
			audioTrack590.stop();
			audioTrack590.release();
			audioTrack590 = null;
		}
		if(audioTrack591 != null){
			audioTrack591.stop();
			audioTrack591.release();
			audioTrack591 = null;
		}
		if(audioTrack01 != null){
			audioTrack01.stop();
			audioTrack01.release();
			audioTrack01 = null;
		}
		if(audioTrack00 != null){
			audioTrack00.stop();
			audioTrack00.release();
			audioTrack00 = null;
		}
    }
	
	/**
	 * Fills buffer with len + 0.5 seconds of tone: a quarter-amplitude head of len - a seconds,
	 * then full amplitude, where len is 1 when a is at most 1.0 and 2 above. For a = 0.9 the head
	 * is (1 - 0.9) * 44100, about 4410 samples, and the tone ends near (0.5 + 0.9 + 0.1) * 44100 =
	 * 66150 samples. The array is twice that size, and its second half stays zero, which is
	 * silence.
	 */
	public void generateBuffer(double a){

		double len = 0;
		if (a <= 1.0) {
			len = 1;
		} else {
			len = 2;
		}
			// quarter amplitude for the first (len - a) seconds, full amplitude afterwards
			int length = (int) ((len - a) * SAMPLERATE);
			int fullsamp = (int) ((0.5 + a) * SAMPLERATE) + length;
			int samples = length;
			buffer = new short[2 * fullsamp];
			
			for(int i=0; i < samples; i++) {
				double x = 0.25 * generateSignal(i);
				// Scaled to the signed 16-bit range; the phase runs on unbroken into the
				// full-amplitude part because both loops pass the same running index.
				buffer[i] = (short) (x * ((1<<15)-1));  
			}
			for(; samples < fullsamp; samples++){
				double x = generateSignal(samples);
				buffer[samples] = (short) (x * ((1<<15)-1));
			}
		
	}

	/**
	 * Sine of the sample index at the frequency field, scaled by amplification to lie within ±0.5.
	 */
	public double generateSignal(int i) {
		 double t = (double)i / SAMPLERATE;
		 return Math.sin(2 * Math.PI * frequency * t) * amplification;
	}
	  
}
