/*
 * Each resume runs a two-stage update check through WebUpdaterActivity, first for a newer app and
 * then for a newer web package. An app update shows a dialog offering to open the package URL, and
 * declining it or having no app update moves on to the web check. A web package URL is handed to
 * WebUpdaterActivity; otherwise the page at launchUrl is loaded, preferring the local www copy.
 * runningURL records the loaded page so that repeated resumes don't reload it.
 */
package com.garnodor.tms;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.File;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

	// 当前运行的网页
	private String runningURL;

	// web更新检查后回调
	private WebUpdaterActivity.NeedUpdateBack webNeedUpdateBack = (currentVersion, version, packageUrl) -> {
		// 有网页更新包,交给WebUpdaterActivity处理
		if (packageUrl != null) {
			Intent intent = new Intent(MainActivity.this, WebUpdaterActivity.class);
			intent.putExtra("packageURL", packageUrl);
			MainActivity.this.startActivity(intent);
			return;
		}

		// 当前没有更新,直接打开网页
		updateLaunchURL();
		// On the first resume runningURL is null, so the page loads; later resumes with the same
		// launchUrl skip the reload and keep the page state.
		if (runningURL == null || !runningURL.equals(launchUrl))
			runOnUiThread(() -> {
				// 清除上一个版本的缓存,以更新JavaScript缓存
				if (appView != null)
					appView.clearCache();

				loadUrl(launchUrl);
				// 记录载入的首页地址
				runningURL = launchUrl;
			});
	};

	// App更新检查后回调
	private WebUpdaterActivity.NeedUpdateBack appNeedUpdateBack = (currentVersion, version, packageUrl) -> {
		// 当前版本没有更新，则检查网页更新
		if (packageUrl == null) {
			WebUpdaterActivity.checkWebNeedUpdate(MainActivity.this, webNeedUpdateBack);
			return;
		}

		// 弹出更新窗口
		runOnUiThread(() -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setIcon(R.drawable.ic_alert);
			builder.setTitle("发现新版本");
			builder.setMessage("示例商城有新功能更新了，v" + version);
			// 下载更新
			builder.setPositiveButton("马上更新", (dialog, which) -> {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(packageUrl));
				MainActivity.this.startActivity(intent);
			});
			// 稍后更新
			builder.setNegativeButton("稍后更新", (dialog, which) -> {
				// Declining the app update still runs the web check, so a page is still loaded.
				WebUpdaterActivity.checkWebNeedUpdate(MainActivity.this, webNeedUpdateBack);
			});
			// 显示窗口
			builder.show();
		});
	};

	// 获取初始打开的URL地址
	private void updateLaunchURL() {
		// 优先使用本地www目录中的网页
		String homePath = getFilesDir() + "/www";
		// version.json marks an installed local package; without it launchUrl keeps its existing
		// value.
		if ((new File(homePath, "version.json")).exists())
			launchUrl = "file://" + homePath + "/index.html";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// 浅色状态栏(深色图标)
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

		// 是否允许APP在后台启动
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getBoolean("cdvStartInBackground", false))
			moveTaskToBack(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 检查App是否需要更新
		WebUpdaterActivity.checkAppNeedUpdate(this, appNeedUpdateBack);
	}

}
