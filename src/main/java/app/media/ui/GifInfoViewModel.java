/*
 * Holds the GIF to display and a modal-visibility flag as LiveData shared across one activity.
 * Both start with no value, and the setters use setValue, so they must be called on the main
 * thread.
 */
package app.media.ui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.main.model.GifInfo;

public class GifInfoViewModel extends ViewModel {
    public MutableLiveData<GifInfo> info;
    public MutableLiveData<Boolean> modalVisible;

    public GifInfoViewModel() {
        info = new MutableLiveData<>();
        modalVisible = new MutableLiveData<>();
    }

    public LiveData<GifInfo> getInfo() {
        return info;
    }

    public void setInfo(GifInfo info) {
        this.info.setValue(info);
    }

    public void setModalVisible(Boolean modalVisible) {
        this.modalVisible.setValue(modalVisible);
    }

    public LiveData<Boolean> getModalVisible() {
        return this.modalVisible;
    }
}
