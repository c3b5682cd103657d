/*
 * Downloads one URL asynchronously with OkHttp and streams the response body into a file,
 * reporting fractional progress, the first error or the saved file to the Listener given at
 * construction. Every callback runs on OkHttp's worker thread, not on the caller's thread.
 */
package com.garnodor.tms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Downloader {

	// 下载监听
	public interface Listener {

		// 下载进度
		void onProgress(float progress);

		// 下载失败
		void onFailed(Exception e);

		// 下载成功
		void onSuccess(File saveFile);

	}

	// http request handler
	private final OkHttpClient client = new OkHttpClient();

	// 监听器
	private final Listener listener;

	public Downloader(Listener listener) {
		this.listener = listener;
	}

	// 下载文件
	public void download(String url, final String destFileName) {

		Request request = new Request.Builder().url(url).build();

		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				listener.onFailed(e);
			}

			@Override
			public void onResponse(Call call, Response response) {

				InputStream input = null;
				FileOutputStream output = null;

				// 保存结果
				File file = new File(destFileName);
				file.getParentFile().mkdirs();

				Exception error = null;
				byte[] buffer = new byte[2048];

				try {

					// The stream is taken before the status check so that the finally block still
					// closes it when a non-2xx response throws.
					input = response.body().byteStream();
					if (!response.isSuccessful())
						throw new IOException("HTTP " + response.code());
					long size = response.body().contentLength();
					long read = 0;

					output = new FileOutputStream(file);

					int count = 0;
					while ((count = input.read(buffer)) != -1) {
						output.write(buffer, 0, count);

						read += count;

						// contentLength is -1 when the length is unknown, and progress is then
						// skipped; with 1024 of 4096 bytes read it reports 0.25.
						if (size > 0)
							listener.onProgress((float) read / size);
					}

					output.flush();

				} catch(Exception e) {
					error = e;
				} finally {

					try {
						if (input != null)
							input.close();

						if (output != null)
							output.close();

					} catch (IOException e) {

					}

				}

				// 回馈结果
				if (error == null) {
					// Reached only when the copy finished without an exception; a failure while
					// closing the streams does not change this outcome.
					listener.onSuccess(file);
				} else {
					listener.onFailed(error);
				}

			}

		});

	}

}
