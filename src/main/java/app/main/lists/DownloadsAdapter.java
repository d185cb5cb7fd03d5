/*
 * Shows active downloads in a RecyclerView and keeps the list in step with the status updates
 * passed to updateItem. Completed, cancelled and failed downloads leave the list, new ones are
 * appended, and known ones are rebound in place. Downloads that share a positive group number
 * share one row, and that row's progress is summed over the group through the download manager's
 * callback. Each row's cancel button sends the download id to DownloadService as a cancel action.
 */
package app.main.lists;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrinia.revvid.DownloadService;
import com.lanrinia.revvid.R;
import com.facebook.drawee.view.SimpleDraweeView;

import app.common.util.storage.files.FileUtils;
import app.downloader.api.DownloadItem;
import app.downloader.api.DownloadManager;
import app.downloader.api.DownloadStatus;
import app.downloader.api.model.DownloadTask;
import app.downloader.core.ProgressCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DownloadsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public Context context;
	public List<DownloadItem> items = new ArrayList<>();
	public DownloadManager downloadManager;


	public DownloadsAdapter(Context context, DownloadManager downloadManager) {
		super();
		this.context = context;
		this.downloadManager = downloadManager;
	}

	/**
	 * Scans the list for a matching id. When no item matches, it returns items.size(), one past
	 * the last position, and callers use that value directly as an index.
	 */
	public final int indexOfId(int downloadId){
		int pos = 0;
		for (DownloadItem downloadItem :  items) {
			if(((DownloadTask) downloadItem).id == downloadId) return pos;
			pos++;
		}

		return pos;
	}

	/**
	 * Returns the position of the item's row: for a grouped item the row of its group, which may
	 * stand under another part's id, as containsItem matches.
	 */
	public final int indexOfRow(DownloadItem downloadItem){
		if(((DownloadTask) downloadItem).group > 0){
			for(int pos = 0; pos < items.size(); pos++){
				if(((DownloadTask) items.get(pos)).group == ((DownloadTask) downloadItem).group) return pos;
			}
		}
		return indexOfId(((DownloadTask) downloadItem).id);
	}

	/**
	 * Removes by id, not by object identity. An absent id gives items.size(), so remove throws and
	 * the catch leaves both the list and the view untouched.
	 */
	public void removeItem(DownloadItem downloadItem){
		try{
			int pos = indexOfId(((DownloadTask) downloadItem).id);
			items.remove(pos);
			notifyItemRemoved(pos);
		}catch(Exception ignore){}
	}

	public void updateItem(DownloadItem downloadItem) {
		// Downloads with a terminal status leave the list. The row is removed if it is present,
		// and nothing is added for a download that was never shown.
		if(((DownloadTask) downloadItem).status == DownloadStatus.COMPLETED
				|| ((DownloadTask) downloadItem).status == DownloadStatus.CANCELLED
				|| ((DownloadTask) downloadItem).status == DownloadStatus.FAILED){
			// containsItem also matches by group, but removal looks up the exact id. A grouped
			// part whose id has no row of its own therefore removes nothing.
			if(this.containsItem(downloadItem)){
			try{
				int pos = indexOfId(((DownloadTask) downloadItem).id);
				items.remove(pos);
				notifyItemRemoved(pos);
			}catch(Exception ignore){}
			}

			return;
		}

		else if (!this.containsItem(downloadItem)) {
			// indexOf uses equals, as a second check after the id and group matches. A new
			// download is appended and the whole list is rebound.
			int pos = items.indexOf(downloadItem);
			if(pos < 0){
				items.add(downloadItem);
				this.notifyDataSetChanged();
			}
			return;
		}
		// Replaces the entry at the same position, so the row keeps its place and only it is
		// rebound. Another part of a group only rebinds the group's row, which keeps its own part.
		int pos = indexOfRow(downloadItem);
		// The entry is swapped only when the row holds this exact id. A sibling part of the group
		// only triggers a rebind, which reads the group totals again.
		if(((DownloadTask) items.get(pos)).id == ((DownloadTask) downloadItem).id){
			items.remove(pos);
			items.add(pos,downloadItem);
		}
		notifyItemChanged(pos);
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// Every row uses the same layout, because the adapter has a single view type.
		View view = LayoutInflater.from(context).inflate(R.layout.downloads_item_layout,parent,false);
		return new DownloadViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

			DownloadViewHolder downHolder = (DownloadViewHolder) holder;
			DownloadItem downloadItem = items.get(position);
			// Errors during binding are swallowed, so a row with bad data is left partly bound
			// instead of crashing the list.
			try{
				downHolder.bind(downloadItem);
			}catch (Exception ignore){}

	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public class DownloadViewHolder extends RecyclerView.ViewHolder{

		public TextView title,downloaded;
        public ProgressBar progressBar;
        public ImageButton cancelButton;
        public SimpleDraweeView thumbnail;
        public TextView percent;

		public DownloadViewHolder(View view){
			super(view);
			title = view.findViewById(R.id.title);
			downloaded = view.findViewById(R.id.downloaded);
			cancelButton = view.findViewById(R.id.cancel_button);
			progressBar = view.findViewById(R.id.download_progress_bar);
			percent = view.findViewById(R.id.download_percent);
			thumbnail = view.findViewById(R.id.thumbnail);
		}

		public final void bind(DownloadItem downloadItem){
			DownloadTask downloadTask = (DownloadTask) downloadItem;
			// Takes the text between the last '/' and the last '.', e.g. "/sdcard/a/clip.mp4"
			// gives "clip". A file name with no '.' is taken whole.
			int nameStart = downloadTask.file.lastIndexOf("/")+1, dot = downloadTask.file.lastIndexOf(".");
			String filename = downloadTask.file.substring(nameStart, dot < nameStart ? downloadTask.file.length() : dot);
			title.setText(filename);
			// A missing thumbnail extra defaults to an empty string, and an empty string skips the
			// image load below.
			String thumburl = downloadTask.extras.getString("DOWNLOAD_THUMBNAIL_FETCH_EXTRA_KEY","");
			if(downloadTask.group > 0){
				// Progress of a grouped download is the sum over all downloads of the group.
				ProgressCallback<List<DownloadItem>> callback = downloadItems -> {
					try{
						long _downloaded = 0;
						long total = 0;
						// Sums bytes across the group. For example, 30 of 100 MB plus 20 of 50 MB
						// gives 50 of 150 MB, and that total is passed to FileUtils.getProgress.
						for (DownloadItem item : downloadItems) {
							_downloaded += ((DownloadTask) item).downloaded;
							total += ((DownloadTask) item).total;
						}
						// A result of zero or less switches the bar to indeterminate, shows 0% and
						// clears the byte text.
						int progress = FileUtils.getProgress(_downloaded,total);
						if(progress <= 0){
                            this.progressBar.setIndeterminate(true);
                            this.percent.setText(String.format(Locale.getDefault(),"%d%%",0));
                            this.downloaded.setText("");
                        }
                        else{
                            this.progressBar.setIndeterminate(false);
                            this.percent.setText(String.format(Locale.getDefault(),"%d%%",progress));
                            this.downloaded.setText(String.format("%s/%s",FileUtils.formatBytes(_downloaded),FileUtils.formatBytes(total)));
                            // The animated setProgress overload exists only from API 24 (Android
                            // N). Older devices set the value without animation.
                            boolean hasExtra = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
                            if(hasExtra) this.progressBar.setProgress(progress,true);
                            else this.progressBar.setProgress(progress);
                        }
					}catch (Exception ignore){}
				};
				// The holder's views are updated inside the callback, not here. The group row
				// shows its totals only once the manager delivers the group's downloads.
				downloadManager.getDownloadsInGroup(downloadTask.group,callback);
			}else{
				// Ungrouped downloads use their own byte counts, with the same display rules as
				// the group branch.
				int progress = FileUtils.getProgress(downloadTask.downloaded,downloadTask.total);
				if(progress <= 0){
                        this.progressBar.setIndeterminate(true);
                        this.percent.setText(String.format(Locale.getDefault(),"%d%%",0));
                        this.downloaded.setText("");
                    }
                    else{
                        this.progressBar.setIndeterminate(false);
                        this.percent.setText(String.format(Locale.getDefault(),"%d%%",progress));
                        this.downloaded.setText(String.format("%s/%s",FileUtils.formatBytes(downloadTask.downloaded),FileUtils.formatBytes(downloadTask.total)));
                        boolean hasExtra = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
                        if(hasExtra) this.progressBar.setProgress(progress,true);
                        else this.progressBar.setProgress(progress);
                    }
			}

			if(!thumburl.isEmpty()){
				Uri uri = Uri.parse(thumburl);
				thumbnail.setImageURI(uri);
			}

			// The listener captures this binding's task, so each rebind replaces it with the new
			// row's id. The service gets the cancel action and the id as an Intent extra.
			cancelButton.setOnClickListener(v -> {
				Intent cancelService = new Intent(context, DownloadService.class);
				cancelService.setAction("DOWNLOAD_SERVICE_CANCEL_ACTION");
				cancelService.putExtra("DOWNLOAD_SERVICE_DOWNLOAD_ID_EXTRA",downloadTask.id);
				context.startService(cancelService);
			});

		}
	}

	/**
	 * A grouped download counts as present when any row shares its group, even a row under another
	 * id. Otherwise, or when no group matches, the id decides.
	 */
	public final boolean containsItem(DownloadItem downloadItem){
		if(((DownloadTask) downloadItem).group > 0){
			for(DownloadItem item : items){
				if(((DownloadTask) item).group == ((DownloadTask) downloadItem).group) return true;
			}
		}
		for(DownloadItem item : items){
			if(((DownloadTask) downloadItem).id == ((DownloadTask) item).id) return true;
		}
		return false;
	}
}
