/*
 * Shows the help screen with two tabs: one with three hint buttons that share a single description
 * text, and one with app info followed by the version number. onCreate builds both tabs, loads the
 * title and description string arrays, and wires one click listener to all three buttons. The
 * options menu puts the current date and time into its time item and refreshes it each minute
 * through a Clock listener. Crash reports are registered on every resume, and the update check
 * runs once per creation; both use the key from resources.
 */
package ru.quarorel.carwasheradministration;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.quarorel.carwasheradministration.util.Clock;
import ru.quarorel.carwasheradministration.util.Utils;

/** 
 * Класс HelpActivity
 * 
 * Активити, отвечающая за отображение подсказок по приложению и информации о приложении.
 */

public class HelpActivity extends FragmentActivity {
	// Массив подсказок
	private String[] mHelpTitles;
	// Массив описания подсказок
	private String[] mHelpDescription;
	
	// Текстовые кнопки выбора подсказки
	private Button mButton_1;
	private Button mButton_2;
	private Button mButton_3;

	// Текстове поле с подсказкой
	private TextView mTextExample;
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.main, menu);
		
		// sdf and timeMenuItem are final so the anonymous listener below can reuse them on every
		// minute tick.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Calendar cal = Calendar.getInstance();
		final MenuItem timeMenuItem = menu.findItem(R.id.menu_time);
		timeMenuItem.setTitle(sdf.format(cal.getTime()));
		
		Clock c = new Clock(this);
		// Only the minute callback does any work, and the second callback is empty, so the title
		// changes at most once a minute.
		c.AddClockTickListner(new Clock.OnClockTickListner() {
			@Override
			public void OnSecondTick(Time currentTime) {
				
			}
			
			@Override
			public void OnMinuteTick(Time currentTime) {
				// A fresh Calendar is needed on each tick, because the one above holds the time
				// the menu was created.
				Calendar cal = Calendar.getInstance();
				timeMenuItem.setTitle(sdf.format(cal.getTime()));
			}
		});
		
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();	
		// Registering here rather than in onCreate means stored crash reports are checked each
		// time the screen comes back to the foreground.
		checkForCrashes();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean res = false;
		
		// The action bar home item only closes the activity; every other item goes to the default
		// handling, and its result is returned.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		
		return res;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getString(R.string.str_actionbar_help));
		getActionBar().setIcon(R.drawable.ic_launcher);
		
		TabHost tabs=(TabHost)findViewById(android.R.id.tabhost);
		// setup() must run before any tab is added, because the TabHost is looked up by id rather
		// than hosted by a TabActivity.
		tabs.setup();
		
		// Вкладка помощь
		TabHost.TabSpec spec=tabs.newTabSpec("tag1");
		spec.setContent(R.id.tab1);
		spec.setIndicator(getString(R.string.str_activity_help_tab_help));
		tabs.addTab(spec);
		
		// Первоначальная инициализация массива помощи
		mHelpTitles = getResources().getStringArray(R.array.array_help);
		
		// Первоначальная инициализация массива помощи
		mHelpDescription = getResources().getStringArray(R.array.array_help_description);
		
		// Вкладка о приложении
		spec=tabs.newTabSpec("tag2");
		spec.setContent(R.id.tab2);
		spec.setIndicator(getString(R.string.str_activity_help_tab_about_app));
		tabs.addTab(spec);
		
		// Заполнение информации о номере версии
		TextView about = (TextView) findViewById(R.id.tab_about_app).findViewById(R.id.text_about_app);
		// Appends the version after the text already set in the layout, with a space between them.
		about.setText(about.getText() + " " + Utils.getVersion(this));
		
		tabs.setCurrentTab(0);
		
		// Кнопки подсказок
		mButton_1 = (Button) findViewById(R.id.tab_help).findViewById(R.id.text_help_1);
		mButton_2 = (Button) findViewById(R.id.tab_help).findViewById(R.id.text_help_2);
		mButton_3 = (Button) findViewById(R.id.tab_help).findViewById(R.id.text_help_3);
		
		// Задание надписей
		mButton_1.setText(mHelpTitles[0]);
		mButton_2.setText(mHelpTitles[1]);
		mButton_3.setText(mHelpTitles[2]);
		
		// Текст подсказки
		mTextExample = (TextView) findViewById(R.id.tab_help).findViewById(R.id.text_example);
		// The first description is shown at start, so it matches button 1.
		mTextExample.setText(mHelpDescription[0]);
		
		// Обработчики нажатий на кнопки
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view id picks which button turns white while the other two turn light grey,
				// and which description index is shown. For example, pressing text_help_2 shows
				// mHelpDescription[1] and greys buttons 1 and 3.
				switch (v.getId()) {
					case R.id.text_help_1: {
						mButton_1.setBackgroundColor(getResources().getColor(R.color.white));
						mButton_2.setBackgroundColor(getResources().getColor(R.color.grey_light));
						mButton_3.setBackgroundColor(getResources().getColor(R.color.grey_light));
						
						mTextExample.setText(mHelpDescription[0]);
						break;
					}
					case R.id.text_help_2: {
						mButton_1.setBackgroundColor(getResources().getColor(R.color.grey_light));
						mButton_2.setBackgroundColor(getResources().getColor(R.color.white));
						mButton_3.setBackgroundColor(getResources().getColor(R.color.grey_light));
						
						mTextExample.setText(mHelpDescription[1]);
						break;
					}
					case R.id.text_help_3: {
						mButton_1.setBackgroundColor(getResources().getColor(R.color.grey_light));
						mButton_2.setBackgroundColor(getResources().getColor(R.color.grey_light));
						mButton_3.setBackgroundColor(getResources().getColor(R.color.white));
						
						mTextExample.setText(mHelpDescription[2]);
						break;
					}
				}
			}
		};
		
		// Задание обработчиков нажатий
		mButton_1.setOnClickListener(onClickListener);
		mButton_2.setOnClickListener(onClickListener);
		mButton_3.setOnClickListener(onClickListener);
		
		// Runs once per creation of the activity, unlike the crash check, which runs on each
		// resume.
		checkForUpdates();
	}
	
	@Override
	public void onBackPressed() {
		// Back closes the activity directly, the same as the home item.
		finish();
	}
	
	// Обновление
	private void checkForUpdates() {
		UpdateManager.register(this, getString(R.string.hockeyAppKey));
	}

	private void checkForCrashes() {
		CrashManager.register(this, getString(R.string.hockeyAppKey), new CrashListener(this));
	}
}
