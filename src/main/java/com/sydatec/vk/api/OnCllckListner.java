package com.sydatec.vk.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.android.vending.licensing.StrictPolicy;
import com.sydatec.vk.lib.RecipientsManager;

/**
 * Класс, лицензуемого приложения
 */
public abstract class OnCllckListner extends FragmentActivity {

	// Если TRUE лицензия в наличии
	static boolean licensed = true;
	// Если TRUE - лицензия проверена
	static boolean didCheck = false;
	// Если TRUE - лицензия проверяется
	static boolean checkingLicense = false;

	/**
	 * Ignores the text and only hides the indeterminate progress indicator. It posts through
	 * mHandler, so checkLicense must have created the handler first, and the work runs on that
	 * handler's thread.
	 */
	private void displayResult(final String result) {
		mHandler.post(new Runnable() {
			public void run() {

				setProgressBarIndeterminateVisibility(false);
			}
		});
	}

	// Вызывает проверку лицензии. При этом меняет статус - проверяется лицензии
	// TRUE
	protected void doCheck() {
		// Both flags are reset before checkAccess so that the callback's final values are not
		// overwritten by this method.
		didCheck = false;
		checkingLicense = true;
		setProgressBarIndeterminateVisibility(true);
		// When the callback answers, it sets didCheck to true and checkingLicense to false, unless
		// the activity is already finishing.
		mChecker.checkAccess(mLicenseCheckerCallback);
		RecipientsManager.getInstance().SendToRecipient(18, true);
	}

	/**
	 * Stays null until checkLicense runs.
	 */
	Handler mHandler;

	protected void checkLicense() {
		// The handler binds to the thread calling checkLicense, and the UI updates in
		// displayResult run there.
		mHandler = new Handler();

		String deviceId = android.provider.Settings.Secure.getString(
				getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);

		// Устанавливаем CallBack - вывод ошибок приложения.
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();

		// Строим проверку лицензии с политикой, управляемой сервером
		mChecker = new LicenseChecker(
				this,
				// Сервис управления лицензией
				new ServerManagedPolicy(
						this,
						// Схема шифрования с зависимостью от приложения и
						// устройства
						new AESObfuscator(SALT, getPackageName(), deviceId)), BASE64_PUBLIC_KEY
		// Public ключ приложения

		);

		// Строим проверку лицензии со строгой политикой (заменяет предыдущую)
		mChecker = new LicenseChecker(
				this,
				// Сервис управления лицензией
				new StrictPolicy(),
				// Public ключ приложения
				BASE64_PUBLIC_KEY

		);

		// Началась проверка

		doCheck();

	}

	// Класс для обработки ответов проверки лицензии.
	protected class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		public void allow() {

		}

		/**
		 * Records the granted state. The flags are static, so every instance of a subclass in the
		 * process sees it.
		 */
		@Override
		public void allow(int reason) {
			// On a finishing activity, nothing is recorded and checkingLicense stays true as
			// doCheck left it.
			if (isFinishing()) {
				return; // Don't update UI if Activity is finishing.
			}
			displayResult("\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u0438 \u043f\u0440\u043e\u0439\u0434\u0435\u043d\u0430");

			RecipientsManager.getInstance().SendToRecipient(17, null);
			licensed = true;
			checkingLicense = false;
			didCheck = true;
		}

		/**
		 * A denial clears licensed and shows dialog 0, which offers only the store or exit.
		 */
		@Override
		public void dontAllow(int reason) {
			Log.i("LICENSE", "dontAllow");
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			RecipientsManager.getInstance().SendToRecipient(16, null);
			displayResult("\u041d\u0435\u0442 \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u0438");

			licensed = false;
			checkingLicense = false;
			didCheck = true;
			showDialog(0);
		}

		/**
		 * An error is handled like a denial: licensed is cleared and the same dialog is shown.
		 */
		@Override
		public void applicationError(int errorCode) {
			Log.i("LICENSE", "error: " + errorCode);
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			licensed = false;
			RecipientsManager.getInstance().SendToRecipient(19, null);
			String.format("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u0438...",
					errorCode);

			checkingLicense = false;
			didCheck = true;
			showDialog(0);
		}

	}

	// Генерируем DialogWindow c выводом сообщения об отсутствии лицензии с
	// кнопки выходящей в AppMarket
	// и кнопки для закрытия приложения
	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog id builds this license dialog. It cannot be cancelled, so the user must
		// pick a button or press a key.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u0438")
				.setMessage(
						"\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u0438 \u043f\u043e\u043a\u0430\u0437\u0430\u043b\u0430 \u0447\u0442\u043e \u0432\u044b \u043d\u0435 \u0443\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u043b\u0438 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0438\u0437 Google Play, \u043f\u0435\u0440\u0435\u0439\u0434\u0438\u0442\u0435 \u0432 \u043c\u0430\u0433\u0430\u0437\u0438\u043d \u0438 \u043f\u0440\u0438\u043e\u0431\u0440\u0435\u0442\u0438\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435. \u0412 \u0441\u043b\u0443\u0447\u0430\u0435 \u0435\u0441\u043b\u0438 \u0432\u044b \u043f\u0440\u0438\u043e\u0431\u0440\u0435\u043b\u0438 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0432 Google Play \u0438 \u0432\u0438\u0434\u0435\u0442\u0435 \u044d\u0442\u043e\u0442 \u0434\u0438\u0430\u043b\u043e\u0433 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u0435\u0440\u0435\u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435")
				.setPositiveButton("\u041f\u0435\u0440\u0435\u0439\u0442\u0438 \u0432 \u043c\u0430\u0433\u0430\u0437\u0438\u043d", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The store page is addressed by this application's own package name.
						String url = "http://market.android.com/details?id="
								+ getPackageName();
						Intent marketIntent = new Intent(
								android.content.Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(marketIntent);
						finish();
					}
				}).setNegativeButton("\u0412\u044b\u0445\u043e\u0434", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					// Consumes every key, including back, and finishes the activity, so the dialog
					// never closes with the app left running.
					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode,
							KeyEvent keyEvent) {
						Log.i("License", "Key Listener");
						finish();
						return true;
					}
				}).create();
		return dialog;
	}

	// Соль для обфускатора (замените своими случайными байтами)
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0 };

	LicenseCheckerCallback mLicenseCheckerCallback;
	// объект выполнения проверки лицензии
	LicenseChecker mChecker;
	// Хранилище настроек
	SharedPreferences prefs;

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// The check is needed because checkLicense may never have run, leaving mChecker null.
		// onDestroy lets the checker release its service connection.
		if (mChecker != null) {
			Log.i("LIcense", "distroy checker");
			mChecker.onDestroy();

		}
	}

	// Public ключ приложения
	static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
}
