/*
 * Holds a loading flag as LiveData that starts as false, so observers get a defined value before
 * any work sets it.
 */
package app.main;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

public class StatusViewModel extends AndroidViewModel {

	public MutableLiveData<Boolean> loading;

	public StatusViewModel(@NonNull Application application) {
		super(application);
		loading = new MutableLiveData<>();
		loading.setValue(Boolean.FALSE);
	}
}
