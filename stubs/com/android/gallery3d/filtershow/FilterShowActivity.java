/*
 * Stand-in for the gallery's photo editor (a host program, not rebuilt): copies the image it is
 * given into the edited folder as edited_<name> and returns the copy's Uri.
 */
package com.android.gallery3d.filtershow;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import edu.ralvenor.scanple.ui.ImageDetailActivity;
import edu.ralvenor.scanple.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilterShowActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishes at once with an unedited copy and shows no editing screen, unlike the gallery's
		// editor.
		File source = new File(getIntent().getData().getPath());
		File copy = new File(Utils.EDIT_FOLDER, "edited_" + source.getName());
		try {
			copy.getParentFile().mkdirs();
			InputStream in = new FileInputStream(source);
			OutputStream out = new FileOutputStream(copy);
			ImageDetailActivity.copyStream(in, out);
			in.close();
			out.close();
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
