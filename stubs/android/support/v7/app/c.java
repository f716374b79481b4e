package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for an obfuscated support-library class that can't be had. Its nested builder {@link a}
 * hands each call on to the real {@link AlertDialog.Builder}.
 */
public class c {

	public static class a {

		private final AlertDialog.Builder builder;

		public a(Context context) {
			builder = new AlertDialog.Builder(context);
		}

		/** Lets the dialog be cancelled. */
		public a a() {
			builder.setCancelable(true);
			return this;
		}

		/** The dialog's content view. */
		public a a(View view) {
			builder.setView(view);
			return this;
		}

		/** The message. */
		public a b(String message) {
			builder.setMessage(message);
			return this;
		}

		/** The positive button. */
		public a a(DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		/** The negative button. */
		public a b(DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		/** Builds the dialog. */
		public AlertDialog b() {
			return builder.create();
		}
	}
}
