/*
 * Removes each fragment in the list with its own transaction on its parent manager;
 * replaceFragment posts it with a 300 ms delay.
 */
package app.fragment;

import app.ticket.ui.BaseFragment;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

public class RemoveFragmentsTask implements Runnable {
	public final ArrayList<BaseFragment> fragments;

	public RemoveFragmentsTask(ArrayList<BaseFragment> frags) {
		this.fragments = frags;
	}

	@Override
	public void run() {
		// An exception is printed and stops the fragments left in the list from being removed.
		try {
			for (BaseFragment f : fragments) {
				FragmentTransaction ft = f.getParentFragmentManager().beginTransaction();
				ft.remove(f);
				ft.commit();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
