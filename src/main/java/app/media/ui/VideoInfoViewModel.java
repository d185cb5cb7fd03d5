/*
 * Holds the video to display and a modal-visibility flag as LiveData shared across one activity's
 * fragments. Both start with no value, and the setters use setValue, so they belong on the main
 * thread.
 */
package app.media.ui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.main.model.VideoInfo;

public class VideoInfoViewModel extends ViewModel {
    public MutableLiveData<VideoInfo> video;
    public MutableLiveData<Boolean> modalVisible;


    public VideoInfoViewModel() {
        this.video = new MutableLiveData<>();
        this.modalVisible = new MutableLiveData<>();
    }

    public LiveData<VideoInfo> getVideo() {
        return this.video;
    }

    public void setVideo(VideoInfo video) {
        this.video.setValue(video);
    }

    public void setModalVisible(Boolean modalVisible) {
        this.modalVisible.setValue(modalVisible);
    }

    public LiveData<Boolean> getModalVisible() {
        return this.modalVisible;
    }
}
