package picker.provider;

import android.database.DataSetObservable;
import android.view.View;
import android.view.ViewGroup;

/**
 * The rows of one wheel column. Notify dataSetObservable when they change.
 */
public abstract class WheelAdapter {

  public final DataSetObservable dataSetObservable = new DataSetObservable();

  public abstract int getCount();

  public abstract Object getItem(int position);

  public abstract long getItemId(int position);

  public abstract View getView(int position, View convertView, ViewGroup parent);
}
