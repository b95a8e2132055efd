/*
 * Turns an AccidentReport into an HTML email body plus a list of content URIs to attach, doing the
 * work on a background thread. doInBackground fills an HTML asset template by text replacement,
 * with the driver and damage photos embedded as base64 JPEG tables. It writes the result to the
 * app files directory and collects FileProvider URIs for that file and for each photo path. The
 * callback gets start before the work, then success or failure, then complete. The result is null,
 * and reported as failure, whenever the HTML could not be built.
 */
package com.pelvizo.companion.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.data.AccidentReport;
import com.pelvizo.companion.statemanagement.UserManagerInterface;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;

public class BuildAccidentReportEmailTask extends
		AsyncTask<Void, Void, BuildAccidentReportEmailTask.SendableAccidentReport> {

	public final String TAG = BuildAccidentReportEmailTask.class.getName();

	/**
	 * Holds the application context taken in the constructor.
	 */
	Context context;
	AccidentReport report;
	/**
	 * May be null; each lifecycle hook checks it before calling.
	 */
	PelvizoAsyncCallback<SendableAccidentReport, Exception> callback;

	/**
	 * Result passed to callback.success. attachments holds the HTML file first when one was
	 * written, then the driver photos, then the damage photos, each in list order.
	 */
	public class SendableAccidentReport {
		ArrayList<Uri> attachments;
		String htmlString;
		
		public SendableAccidentReport(ArrayList<Uri> attachments, String htmlString) {
			this.attachments = attachments;
			this.htmlString = htmlString;
		}
		

		public ArrayList<Uri> getAttachments() {
			return attachments;
		}


		public void setAttachments(ArrayList<Uri> attachments) {
			this.attachments = attachments;
		}


		public String getHtmlString() {
			return htmlString;
		}


		public void setHtmlString(String htmlString) {
			this.htmlString = htmlString;
		}


	}

	/**
	 * Stores the application context rather than the given one, so the running task keeps no
	 * reference to an activity; context must be non-null.
	 */
	public BuildAccidentReportEmailTask(Context context,
			AccidentReport report,
			PelvizoAsyncCallback<SendableAccidentReport, Exception> callback) {
		this.context = context.getApplicationContext();

		this.report = report;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		if (callback != null) {
			callback.start();
		}
	}

	@Override
	protected SendableAccidentReport doInBackground(Void... params) {
		// An empty result is only logged here; the photos are still collected, and the null return
		// below turns this into a failure.
		String reportHtml = buildAccidentReportHtml(context, report);
		if (TextUtils.isEmpty(reportHtml)) {
			if (PelvizoApp.getInstance() != null) {
				PelvizoApp.getInstance().log(TAG, "Error creating accident report.");
			}
		}

		ArrayList<Uri> attachments = new ArrayList<>();
		// The file name comes from the formatted report date, so a second report with the same
		// formatted date overwrites the earlier file.
		String reportTitle = "Your Accident Report from " + Util.getAccidentReportDateFormat().format(report.getDate());

		if (!TextUtils.isEmpty(reportHtml)) {
			// The files directory and every photo path must lie under a root of the FileProvider,
			// or getUriForFile throws IllegalArgumentException.
			File reportFile = new File(context.getFilesDir(), reportTitle + ".html");
			try {
				FileOutputStream outputStream = new FileOutputStream(reportFile);
				byte[] byteData = reportHtml.getBytes(CharacterSetUtil.UTF_8);
				outputStream.write(byteData);
				outputStream.close();
			} catch (IOException e) {
				if (PelvizoApp.getInstance() != null) {
					PelvizoApp.getInstance().log(TAG, "Error creating accident report " + e.getMessage());
				}
			}


			Uri fileUri = getUriForFileFromFileProvider(reportFile);
			attachments.add(fileUri);
		}

		// Each stored path becomes a URI without checking that the file still exists.
		if (report.getDriverImages() != null && report.getDriverImages().size() > 0) {
			for (String image : report.getDriverImages()) {
				File imageFile = new File(image);
				Uri fileUri = getUriForFileFromFileProvider(imageFile);
				attachments.add(fileUri);
			}
		}
		if (report.getDamageImages() != null && report.getDamageImages().size() > 0) {
			for (String image : report.getDamageImages()) {
				File imageFile = new File(image);
				Uri fileUri = getUriForFileFromFileProvider(imageFile);
				attachments.add(fileUri);
			}
		}
		// Example: empty HTML and three photos give an attachments size of 3, but the method still
		// returns null because reportHtml is empty.
		if (attachments.size() <= 0 || TextUtils.isEmpty(reportHtml)) {
			return null;
		}

		return new SendableAccidentReport(attachments, reportHtml);
	}

	@Override
	protected void onPostExecute(SendableAccidentReport reports) {
		if (callback != null) {
			if (reports != null) {
				callback.success(reports);
			} else {
				callback.failure(new Exception("Failed to create sendable report"));
			}
			callback.complete();
		}
	}

	private Uri getUriForFileFromFileProvider(File file) {
		// This authority must match the FileProvider declared for the app, or no URI can be made.
		String authority = "com.fiat.companion" + ".fileprovider";

		return FileProvider.getUriForFile(context, authority, file);
	}

	/**
	 * Reads the template from assets and adds '\n' after each line, so the text ends in a newline.
	 * It then replaces every occurrence of each placeholder below, using "" when a value is
	 * missing, so no placeholder text is left in the output. It returns null if the template
	 * cannot be read or is empty.
	 */
	private String buildAccidentReportHtml(Context context, AccidentReport report) {
		context = context.getApplicationContext();
		String reportHtml;

		try {
			InputStream is = context.getResources().getAssets().open("html/AccidentReport.html");
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, CharacterSetUtil.UTF_8));
			String line;
			StringBuilder builder = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				builder.append(line).append('\n');
			}
			reportHtml = builder.toString();
			reader.close();
		} catch (IOException e) {
			if (PelvizoApp.getInstance() != null) {
				PelvizoApp.getInstance().log(TAG, "Exception while extracting HTML template.");
			}
			return null;
		}

		if (TextUtils.isEmpty(reportHtml)) {
			return null;
		}

		UserManagerInterface user = PelvizoApp.getInstance().getCurrentUser();
		reportHtml = StringUtils
				.replace(
						reportHtml,
						DATE,
						Util.getAccidentReportDateFormat().format(report.getDate()));
		// A report whose user id equals the fixed guest id shows "Guest"; otherwise the signed-in
		// user's first name is used. report.getUserId() must be non-null.
		reportHtml = StringUtils
				.replace(
						reportHtml,
						NAME,
						report.getUserId().equals("moparguestuser") ? "Guest" : user.getUserFirstName());

		if (!TextUtils.isEmpty(report.getAddress())) {
			reportHtml = StringUtils.replace(reportHtml, ADDRESS, report.getAddress());
		} else {
			reportHtml = StringUtils.replace(reportHtml, ADDRESS, "");
		}

		// If every photo fails to load, the table string is empty and the placeholder is removed
		// like a missing value.
		String driverTableHtmlString = null;
		if (report.getDriverImages() != null && report.getDriverImages().size() > 0) {
			driverTableHtmlString = getImagesTableHtmlString(context, report.getDriverImages());
		}
		if (!TextUtils.isEmpty(driverTableHtmlString)) {
			reportHtml = StringUtils.replace(reportHtml, DRIVER_IMAGES, driverTableHtmlString);
		} else {
			reportHtml = StringUtils.replace(reportHtml, DRIVER_IMAGES, "");
		}

		if (!TextUtils.isEmpty(report.getDriverInfo())) {
			reportHtml = StringUtils.replace(reportHtml, DRIVER, report.getDriverInfo());
		} else {
			reportHtml = StringUtils.replace(reportHtml, DRIVER, "");
		}

		String damageImagesTableHtmlString = null;
		if (report.getDamageImages() != null && report.getDamageImages().size() > 0) {
			damageImagesTableHtmlString = getImagesTableHtmlString(context, report.getDamageImages());
		}
		if (!TextUtils.isEmpty(damageImagesTableHtmlString)) {
			reportHtml = StringUtils.replace(reportHtml, DAMAGE_IMAGES, damageImagesTableHtmlString);
		} else {
			reportHtml = StringUtils.replace(reportHtml, DAMAGE_IMAGES, "");
		}
		if (!TextUtils.isEmpty(report.getDamageInfo())) {
			reportHtml = StringUtils.replace(reportHtml, DAMAGE, report.getDamageInfo());
		} else {
			reportHtml = StringUtils.replace(reportHtml, DAMAGE, "");
		}

		if (!TextUtils.isEmpty(report.getLocationInfo())) {
			reportHtml = StringUtils.replace(reportHtml, LOCATION, report.getLocationInfo());
		} else {
			reportHtml = StringUtils.replace(reportHtml, LOCATION, "");
		}


		return reportHtml;
	}

	/**
	 * Loads each photo through Glide, scaled to fit 300x228, encodes it as a quality-100 JPEG in
	 * base64 and wraps it in a td cell. The cells are then grouped three to a table row. The
	 * blocking get() works only because this runs from doInBackground; Glide does not allow it on
	 * the main thread.
	 */
	private String getImagesTableHtmlString(Context context, ArrayList<String> images) {

		ArrayList<String> imageTableDataElements = new ArrayList<>();

		for (String imageFilePath : images) {
			try {
				Bitmap image = Glide
						.with(context)
						.asBitmap()
						.load(new File(imageFilePath))
						.apply(new RequestOptions().override(300, 228))
						.listener(new RequestListener<Bitmap>() {
							@Override
							public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
								return false;
							}

							@Override
							public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
								return false;
							}
						})
						.submit()
						.get();

				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				byte[] encodedImageBytes = stream.toByteArray();
				// Base64.DEFAULT breaks the output into lines.
				String encodedImageString = Base64.encodeToString(encodedImageBytes, Base64.DEFAULT);

				if (!TextUtils.isEmpty(encodedImageString)) {
					imageTableDataElements.add("<td><img src='data:image/jpg;base64," + encodedImageString + "' style='width: 100%' /></td>");
				}
			} catch (InterruptedException | ExecutionException e) {
				if (PelvizoApp.getInstance() != null) {
					PelvizoApp.getInstance().log(TAG, "Unable to process image " + imageFilePath);
				}
			}
		}

		// dividing by 3.0 forces floating-point division: 7 cells give ceil(2.33) = 3 rows of 3, 3
		// and 1, where integer 7 / 3 would give 2 rows and drop the last cell.
		int noOfRows = (int) Math.ceil(imageTableDataElements.size() / 3.0);

		ArrayList<String> rows = new ArrayList<>();

		for (int row = 0; row < noOfRows; row++) {
			StringBuilder currentRowBuilder = new StringBuilder();
			currentRowBuilder.append("<tr>");
			for (int imageElement = 0; imageElement < 3; imageElement++) {
				int imageIndex = (row * 3) + imageElement;
				if (imageIndex < imageTableDataElements.size()) {
					currentRowBuilder.append(imageTableDataElements.get(imageIndex));
				} else {
					// Stops at the first missing index, so only the last row can be short.
					break;
				}
			}
			currentRowBuilder.append("</tr>");
			rows.add(currentRowBuilder.toString());
		}

		StringBuilder imageTableBuilder = new StringBuilder();
		for (String rowString : rows) {
			imageTableBuilder.append(rowString);
		}

		return imageTableBuilder.toString();
	}

	/**
	 * Placeholders matched as literal text in AccidentReport.html; each must appear in the
	 * template exactly as written here, or its value is never inserted.
	 */
	private static final String DATE = "+ DATESTRING";
	private static final String NAME = "+ USERNAME";
	private static final String ADDRESS = "YOUR ADDRESS HERE";
	private static final String DRIVER_IMAGES = "DRIVER TABLE";
	private static final String DRIVER = "DRIVER NOTES HERE";
	private static final String DAMAGE_IMAGES = "VEHICLE TABLE";
	private static final String DAMAGE = "DAMAGE NOTES HERE";
	private static final String LOCATION = "LOCATION NOTES HERE";


}
