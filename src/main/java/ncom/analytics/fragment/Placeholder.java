/*
 * Displays a message and an optional description passed in through fragment arguments. The
 * description view is hidden when no description was given.
 */
package ncom.analytics.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ncom.analytics.R;
import ncom.analytics.component.AppFragment;

/**
 * A dummy fragment for empty app layouts
 */
public class Placeholder extends AppFragment {

	private static final String MESSAGE = "message";
	private static final String DESCRIPTION = "description";

	public static Placeholder newInstance() {
		return newInstance("This is simple placeholder");
	}

	public static Placeholder newInstance(final String message) {
		return newInstance(message, null);
	}

	/**
	 * A null description is stored as-is, and onCreateView later hides the description view for
	 * it.
	 */
	public static Placeholder newInstance(final String message, final String description) {
		Placeholder f = new Placeholder();
		Bundle args = new Bundle();
		args.putString(MESSAGE, message);
		args.putString(DESCRIPTION, description);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Fallback text shown when the fragment has no arguments, for example when built with the
		// plain constructor.
		String message = "args is null";
		String messageSub = null;

		Bundle args = getArguments();
		if (args != null) {
			message = args.getString(MESSAGE);
			messageSub = args.getString(DESCRIPTION);
		}

		View v = inflater.inflate(R.layout.fragment_placeholder, container, false);
		TextView messageView = (TextView) v.findViewById(R.id.message);
		TextView descriptionView = (TextView) v.findViewById(R.id.description);
		messageView.setText(message);

		if (messageSub != null) {
			descriptionView.setText(messageSub);
		} else {
			// GONE also removes the view's space from the layout, so the message is not followed
			// by an empty gap.
			descriptionView.setVisibility(View.GONE);
		}

		return v;
	}
}
