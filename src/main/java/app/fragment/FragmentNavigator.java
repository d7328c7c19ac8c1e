/*
 * Static helpers that push, replace and pop fragments in the R.id.fragment_layout container. The
 * overloads taking an activity use its support fragment manager, and the ones taking a
 * BaseFragment use that fragment's parent manager. A replace adds the new fragment first and
 * removes the old ones 300 ms later through RemoveFragmentsTask. The only shared state is the
 * popping flag.
 */
package app.fragment;

import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.ticket.ui.BaseFragment;
import app.ticket.ui.MainMenuFragment;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.raltebex.txtapp.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentNavigator {
	/**
	 * True only while popAllFragments runs its loop.
	 */
	public static boolean popping = false;
	
	public static void addFragment(View sourceView, FragmentActivity activity, Fragment fragment) {
		// A null view is allowed and skips the disabling.
		disableViewTemporarily(sourceView);
		
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		// slide in/out, no pop animations
		ft.setCustomAnimations(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left, 0, 0);
		// 1: add operation
		ft.add(R.id.fragment_layout, fragment, null);
		// The class name becomes the back stack entry name; the activity overload gives the
		// fragment no tag.
		String name = fragment.getClass().getSimpleName();
		// add to the back stack under the fragment's class name
        ft.addToBackStack(name);
		ft.commit();
	}
	
	public static void replaceFragment(View sourceView, FragmentActivity activity, Fragment fragment, boolean removeAll) {
		disableViewTemporarily(sourceView);
		
		// Collected before the add, so the new fragment is never in the removal list.
		final ArrayList<BaseFragment> removes = new ArrayList<BaseFragment>();
		if (removeAll) {
			List<Fragment> frags = activity.getSupportFragmentManager().getFragments();
			if (frags != null) {
				for (Fragment frag : frags) {
					// The main menu survives a full replace, and fragments that are not
					// BaseFragment are left alone.
					if ((frag instanceof BaseFragment) && !(frag instanceof MainMenuFragment)) {
						removes.add((BaseFragment)frag);
					}
				}
			}
		}
		
		addFragment(null, activity, fragment);
		
		if (removeAll == true) {
			Handler handler = new Handler();
			// The removal runs 300 ms after the add is committed, while the new fragment slides in
			// on top.
			handler.postDelayed(new RemoveFragmentsTask(removes), 300);
		}
	}

	//add fragment to fragment like depth
	public static void addFragment(View sourceView, BaseFragment activity, Fragment fragment) {
		disableViewTemporarily(sourceView);
		
		FragmentTransaction ft = activity.getParentFragmentManager().beginTransaction();
		// slide in/out, no pop animations
		ft.setCustomAnimations(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left, 0, 0);
		// 1: add operation
		ft.add(R.id.fragment_layout, fragment, fragment.getClass().getSimpleName());
		String name = fragment.getClass().getSimpleName();
		// add to the back stack under the fragment's class name
        ft.addToBackStack(name);
		ft.commit();
	}

	public static void replaceFragment(View sourceView, BaseFragment activity, Fragment fragment, boolean removeAll) {
		disableViewTemporarily(sourceView);
		
		final ArrayList<BaseFragment> removes = new ArrayList<BaseFragment>();
		if (removeAll) {
			List<Fragment> frags = activity.getParentFragmentManager().getFragments();
			if (frags != null) {
				for (Fragment frag : frags) {
					if ((frag instanceof BaseFragment) && !( frag instanceof MainMenuFragment )) {
						removes.add((BaseFragment)frag);
					}
				}
			}
		}
		
		addFragment(null, activity, fragment);
		
		if (removeAll == true) {
			Handler handler = new Handler();
			handler.postDelayed(new RemoveFragmentsTask(removes), 300);
		}
	}

	/**
	 * Index 0 is the newest fragment; with three fragments, index 1 returns list element 1, and an
	 * index at or past the size returns null.
	 */
	public static BaseFragment getFragmentAt(FragmentActivity activity, int index){
		List<Fragment> frags = activity.getSupportFragmentManager().getFragments();
		if (frags == null) {
			return null;
		}
		if(frags.size() > index){
			// The cast assumes every fragment in the manager is a BaseFragment.
			return (BaseFragment) frags.get(frags.size()-1-index);
		}
		return null;
	}

	public static void disableViewTemporarily(final View view) {
		if (view == null) {
			return;
		}

		// Blocks repeated taps on the source view for 500 ms.
		view.setEnabled(false);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setEnabled(true);
			}
		}, 500);
	}
	
	public static void popAllFragments(FragmentActivity activity) {
		popping = true;
		FragmentManager manager = activity.getSupportFragmentManager();
		// The count is read again on every pass, so the number of pops depends on what the manager
		// reports while the loop runs.
		for( int i = 0; i < manager.getBackStackEntryCount(); i++ ) {
			manager.popBackStack(); 
		}
		popping = false;
	}
	
	/**
	 * Removes the fragment 300 ms later through its own fragment manager, as RemoveFragmentsTask does for a
	 * list.
	 */
	public static void removeFragmentSilently(final BaseFragment baseFragment) {
		
		// The removal goes through the fragment's own manager, so it works for fragments added at
		// either depth.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = baseFragment.getParentFragmentManager().beginTransaction();
				ft.remove(baseFragment);
				ft.commit();
			}
		}, 300);
	}
	
	public static BaseFragment getCurrentFragment(FragmentActivity activity) {
		// Returns whatever occupies the container, or null when it is empty; the cast assumes a
		// BaseFragment.
		return (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
	}

	public static void popBackStack(FragmentActivity activity) {
		activity.getSupportFragmentManager().popBackStack();
	}
}
