/*
 * Lays out up to fifteen camera preview views as a paged grid and binds each visible cell to the
 * camera stored at its absolute index. SetCamera fills a map from index to a (handle, server)
 * pair. The layout and paging methods pick a block of pooled views and record which index each
 * view shows. They then attach each view as a listener on its camera's server and mark the stream
 * connecting, or show a "No 2nd Stream" message when the server reports no supported profile.
 * Paging and login state are shared through Toolkit statics, and InitComponents must run before
 * any layout.
 */
package com.ralleto.platform.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.RelativeLayout;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.liveviewer.event.PacketEvent;
import com.ralleto.platform.android.R;
import com.ralleto.platform.android.view.PreviewView;
import com.ralleto.sdk.NpDefine;
import com.ralleto.sdk.NpID;
import com.ralleto.util.Toolkit;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/*
 * 	CameraLayout,	 this class based on RelativeLayout for showing the camera grid view.
 * 
 */

public class CameraLayout extends RelativeLayout {
	// Grid Type
	public static final int GRID_1X1 = 1;
	/**
	 * Codes passed to SetCameraLayout; GetViewCount gives these four 2, 3, 4 and 6 cells per page,
	 * GRID_3X5 gives 15, and GRID_1X1 or any other value gives 1.
	 */
	public static final int GRID_1X2 = 2;
	public static final int GRID_1X3 = 3;
	public static final int GRID_2X2 = 4;
	public static final int GRID_2X3 = 5;	
	
	// 3x5 special layout
	public static final int GRID_3X5 = 6;
	/**
	 * Columns per row in the pool arrangement ResetCameraLayout builds: 5 in landscape, so the
	 * pool forms 3 rows, and 3 in portrait, so it forms 5 rows. The cell at row y, column x of any
	 * grid takes pool view y * columns + x.
	 */
	private static final int MAX_GRID_COL_L = 5;
	private static final int MAX_GRID_COL_P = 3;

	// Directions
	public static final int  LEFT = 8;
	public static final int RIGHT = 2;
	public static final int    UP = 1;
	public static final int  DOWN = 4;

	
	/**
	 * Also read by GetViewCount, so it fixes the page size used by every index and page
	 * calculation.
	 */
	private int grid_type_;							// grid type
	/**
	 * Set only by onSizeChanged; each cell's size is this canvas divided by the grid's rows and
	 * columns.
	 */
	private int canvas_width_;						// canvas width
	private int canvas_height_;						// canvas height
	/**
	 * Highest index stored by SetCamera, used as the last index by GetTotalPage and NextPage. It
	 * rises on each set and is recomputed over all remaining keys only when a slot is cleared; the
	 * null-valued keys 0 to 14 from InitComponents count in that recompute.
	 */
	private int max_index_;							// maximum of camera index

	/**
	 * Visible cells as [row][column]; portrait swaps the dimensions, so 2x3 becomes 3 rows of 2.
	 * Null before the first layout and after SetCameraLayout gets an unknown code.
	 */
	private PreviewView[][] grid_;					// camera grid

	/**
	 * The fifteen views in the order InitComponents adds them; a view's position here is the pool
	 * index that ResetCameraLayout and the grid builders use.
	 */
	private List<PreviewView> preview_pool_;		// PreviewView pool

	/**
	 * Absolute camera index each placed view shows, page offset included. RemoveCameraPreview
	 * looks the index up here, so a view's entry has to stay until its listeners are detached.
	 */
	private Map<PreviewView, Integer> preview_index_map_;				// PreviewView and its camera index map

	/**
	 * Absolute camera index to (stream handle, server). A key with a null value, as InitComponents
	 * creates, is an empty slot: the cell shows no video, yet containsKey still reports the key.
	 */
	private Map<Integer, Pair<CameraStreamingHandle, RemoteServer>> preview_cam_map_;			// camera index and camera mapping

	/**
	 * Shared by all instances and created only by the first constructor;
	 * no_second_streaming_event_ is what a cell shows when its server reports no supported
	 * profile.
	 */
	private static PacketEvent connect_event_;																			// PacketEvent for showing messages
	private static PacketEvent no_second_streaming_event_;

	/**
	 * Height is stored only together with a width change, so a height-only change keeps the old
	 * height. The rebuild is posted to run later on the UI thread. The first build goes through
	 * SetCameraLayout, which disconnects and reconnects streams; later ones go through
	 * SetCameraLayout2, which moves listeners without marking streams disconnecting.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (w != canvas_width_) {
			canvas_height_ = h;
			canvas_width_ = w;
		}

		this.post(new Runnable() {
			@Override
			public void run() {
				if (grid_ == null) {
					SetCameraLayout(grid_type_);
				} else {
					SetCameraLayout2(grid_type_);
				}
			}
		});
	}
	

	/**
	 * Only records the default layout code: the pool stays empty until InitComponents runs, and
	 * the first grid is built from onSizeChanged.
	 */
	public CameraLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (connect_event_ == null) {
			connect_event_ = new PacketEvent(null, PacketEvent.TEXT, getResources().getString(R.string.msg_connecting));
		}

		if (no_second_streaming_event_ == null) {
			no_second_streaming_event_ = new PacketEvent(null, PacketEvent.TEXT, "No 2nd Stream");
		}

		preview_pool_ = new LinkedList<PreviewView>();
		
		preview_index_map_ = new HashMap<PreviewView, Integer>();
	
		preview_cam_map_ = new HashMap<Integer, Pair<CameraStreamingHandle, RemoteServer>>();

		SetDefaultLayout(GRID_2X3);
	}
	
	/**
	 * Must run after the child views exist and before any layout method, since those fetch views
	 * by pool index. It drops all camera assignments and re-seeds indices 0 to 14 with null pairs;
	 * preview_index_map_ is left as it was.
	 */
	public void InitComponents() {
		preview_pool_.clear();
		preview_cam_map_.clear();
		
		PreviewView preview = (PreviewView)this.findViewById(R.id.camera_grid_view01);
		preview_pool_.add(preview); 
		preview_cam_map_.put(0, null);

		preview = (PreviewView)this.findViewById(R.id.camera_grid_view02);
		preview_pool_.add(preview); 
		preview_cam_map_.put(1, null);

		preview = (PreviewView)this.findViewById(R.id.camera_grid_view03);
		preview_pool_.add(preview); 
		preview_cam_map_.put(2, null);

		preview = (PreviewView)this.findViewById(R.id.camera_grid_view04);
		preview_pool_.add(preview); 
		preview_cam_map_.put(3, null);

		preview = (PreviewView)this.findViewById(R.id.camera_grid_view05);
		preview_pool_.add(preview); 
		preview_cam_map_.put(4, null);

		preview = (PreviewView)this.findViewById(R.id.camera_grid_view06);
		preview_pool_.add(preview); 
		preview_cam_map_.put(5, null);
		
		preview = (PreviewView)this.findViewById(R.id.camera_grid_view07);
		preview_pool_.add(preview); 
		preview_cam_map_.put(6, null);
		
		preview = (PreviewView)this.findViewById(R.id.camera_grid_view08);
		preview_pool_.add(preview); 
		preview_cam_map_.put(7, null);

		preview = (PreviewView)this.findViewById(R.id.camera_grid_view09);
		preview_pool_.add(preview); 
		preview_cam_map_.put(8, null);

		preview = (PreviewView)this.findViewById(R.id.camera_grid_view10);
		preview_pool_.add(preview); 
		preview_cam_map_.put(9, null);
		
		preview = (PreviewView)this.findViewById(R.id.camera_grid_view11);
		preview_pool_.add(preview); 
		preview_cam_map_.put(10, null);

		preview = (PreviewView)this.findViewById(R.id.camera_grid_view12);
		preview_pool_.add(preview); 
		preview_cam_map_.put(11, null);
		
		preview = (PreviewView)this.findViewById(R.id.camera_grid_view13);
		preview_pool_.add(preview); 
		preview_cam_map_.put(12, null);

		preview = (PreviewView)this.findViewById(R.id.camera_grid_view14);
		preview_pool_.add(preview); 
		preview_cam_map_.put(13, null);

		preview = (PreviewView)this.findViewById(R.id.camera_grid_view15);
		preview_pool_.add(preview); 
		preview_cam_map_.put(14, null);
	}
	
	/**
	 * Maps a screen point to the absolute camera index under it, or returns -1. Each cell is
	 * refetched from the pool using the pool's column count, while the location uses the grid's
	 * own column count. Example: landscape 2x3, a point in row 1 column 2 hits pool view 1*5+2 = 7
	 * and gives location 1*3+2 = 5, or 5 + 2*6 = 17 on page 2 of 3. Needs a built grid_.
	 */
	public int GetNewLocation(float X, float Y){
		int grid_col_max = MAX_GRID_COL_L;
		if(Toolkit.isPortrait == true){
			grid_col_max = MAX_GRID_COL_P;
		}
		
		for (int y = grid_.length - 1; y >= 0; y--) {
			for (int x = grid_[0].length - 1; x >= 0; x--) {				
				grid_[y][x] = preview_pool_.get(y * grid_col_max + x);

				Rect rect = new Rect();
				grid_[y][x].getGlobalVisibleRect(rect);

				// Strict comparisons: a point lying exactly on a cell edge matches no cell.
				if (X > rect.left && X < rect.right && Y > rect.top && Y < rect.bottom) {
					int location = y * grid_[0].length + x;
					// Same offset rule SetCameraLayout uses when storing indices: applied only for
					// a page strictly between 0 and the page count.
					if(Toolkit.pageIndex > 0 && Toolkit.pageIndex  < GetTotalPage()){
						location += Toolkit.pageIndex * GetViewCount();
					}
					return location;
				}
			}
		}
				
		return -1;
	}
	
	/**
	 * With true, every placed view that shows an assigned camera is detached and that camera is
	 * marked disconnecting; the views keep their entries in preview_index_map_. With false nothing
	 * happens.
	 */
	public void StopCameraConnectionCheck(boolean isPause){
		if (isPause) {
		    // RemoveCameraPreview reads the map without changing it, so iterating the key set
		    // while calling it does not disturb the iteration.
		    for (PreviewView pre : preview_index_map_.keySet()) {
		    		Integer cam_idx = preview_index_map_.get(pre);
		    		if(cam_idx == null){
		    			continue;
		    		}
		    		Pair<CameraStreamingHandle, RemoteServer> pair = preview_cam_map_.get(cam_idx);
		    		if(pair == null){
		    			continue;
		    		}
		    		
		    		// The placed view itself is detached, with the calls of the login mode (My View
		    		// listeners are found by camera id), and its camera status is set to 1.
		    		RemoveCameraPreview(pre);
		    }
		}		    
	}
	
	/**
	 * Pages needed to reach max_index_. Example: max_index_ 14 gives ceil(15 / 6) = 3 pages in 2x3
	 * and 1 page in 3x5.
	 */
	public int GetTotalPage(){
		return (int) Math.ceil((float)(max_index_+1)/(float)GetViewCount());
	}

	public int GetCurrentLayout() {
		return grid_type_;
	}

	/**
	 * Returns the index of the first focused view met in the map, whose order is unspecified. It
	 * returns -1 when that view shows no video or its index has no key. A null-valued key passes
	 * the containsKey test, so then has_video_ decides.
	 */
	public int GetFocusViewCameraIndex() {
		for(PreviewView preview : preview_index_map_.keySet()) {
			Integer index = preview_index_map_.get(preview);
			if(preview.hasFocus() == true){
				if (preview_cam_map_.containsKey(index) == false) {
					return -1;
				} else {
					if(preview.has_video_ == true){
						return index;
					} else {
						return -1;
					}
				}
			}
		}
		
		return -1;
	}

	/**
	 * Only records the code; the grid follows on the next layout call.
	 */
	public void SetDefaultLayout(int default_grid) {
		grid_type_ = default_grid;
	}
		
	/**
	 * Full rebuild: every placed camera is detached and marked disconnecting, and the old grid is
	 * dropped. The new grid then reattaches each assigned camera at the minimum stream profile. An
	 * unknown code tears the grid down and leaves grid_ null while grid_type_ still takes the
	 * code.
	 */
	public void SetCameraLayout(int layout) {
		Toolkit.gridLayout = layout;
		// Runs while grid_ still describes the old layout; the teardown below then repeats the
		// detach for each cell, which must happen before the cell leaves preview_index_map_.
		StopCameraConnectionCheck(true);
		
		//Delete
		if (grid_ != null) {
			int col_length = grid_[0].length;

			for (int y = 0; y < grid_.length; y++) {
				for (int x = 0; x < col_length; x++) {
					RemoveCameraPreview(grid_[y][x]);
					grid_[y][x].measure(0, 0);
					preview_index_map_.remove(grid_[y][x]);
				}
				grid_[y] = null;
			}
			grid_ = null;
		}
		
		// Taken before the new grid is built, so its page offsets count the new layout's views.
		grid_type_ = layout;

		//Create
		int grid_col_max = MAX_GRID_COL_L;
		switch (layout) {
		case GRID_1X1:
		case GRID_1X2:
		case GRID_1X3:
		case GRID_2X2:
		case GRID_2X3:
		case GRID_3X5:
			// Portrait swaps rows and columns and uses 3-wide pool rows, so 3x5 becomes 5 rows of
			// 3.
			if(Toolkit.isPortrait == true){
				grid_col_max = MAX_GRID_COL_P;
				//2x3 portrait 
				if( layout == GRID_2X3) {
					grid_ = new PreviewView[3][2];
				} else if(layout == GRID_2X2){
					grid_ = new PreviewView[2][2];
				} else if(layout == GRID_1X3){
					grid_ = new PreviewView[3][1];
				} else if(layout == GRID_1X2){
					grid_ = new PreviewView[2][1];
				} else if(layout == GRID_3X5){
					grid_ = new PreviewView[5][3];
				} else if(layout == GRID_1X1){
					grid_ = new PreviewView[1][1];
				}
			} else {
				//2x3
				if( layout == GRID_2X3) {
					grid_ = new PreviewView[2][3];
				} else if(layout == GRID_2X2){
					grid_ = new PreviewView[2][2];
				} else if(layout == GRID_1X3){
					grid_ = new PreviewView[1][3];
				} else if(layout == GRID_1X2){
					grid_ = new PreviewView[1][2];
				} else if(layout == GRID_3X5){
					grid_ = new PreviewView[3][5];
				} else if(layout == GRID_1X1){
					grid_ = new PreviewView[1][1];
				}
			}

			// Reset preview layout position
			ResetCameraLayout();

			// Calculate height & width of grid view
			int height = canvas_height_ / grid_.length;
			// Integer division: a 1280 x 720 landscape canvas in 2x3 gives cells 426 wide and 360
			// high, leaving 2 pixels unused at the right.
			int width = canvas_width_ / grid_[0].length;
					
			for (int y = grid_.length - 1; y >= 0; y--) {
				for (int x = grid_[0].length - 1; x >= 0; x--) {
					// Absolute index: position within the page plus pageIndex times the page size,
					// for pages 1 to GetTotalPage()-1 only. Example: landscape 2x3 on page 1 of 3,
					// row 1 column 0 gives 0 + 3*1 + 6 = 9; page 0 and out-of-range pages get no
					// offset.
					int index = x + (grid_[0].length * y); 
					if(Toolkit.pageIndex > 0 && Toolkit.pageIndex  < GetTotalPage()){
						index += Toolkit.pageIndex * GetViewCount();
					}
					
					// Uses the pool's row width, not the grid's: landscape row 1 column 0 takes
					// pool view 5, which ResetCameraLayout placed at the start of the second row.
					int key = (grid_col_max * y) + x;
					grid_[y][x] = preview_pool_.get(key);
					grid_[y][x].measure(width, height);
					
					preview_index_map_.put(grid_[y][x], index);

					// A missing key and a null pair both give an empty cell.
					Pair<CameraStreamingHandle, RemoteServer> pair = preview_cam_map_.get(index);
					
					if (pair == null) {
						grid_[y][x].SetNoVideo();
						continue;
					}
					grid_[y][x].SetWithVideo();					
					
					boolean camSupport = false;
					// With Toolkit.loginFromMyView set, a server not itself logged in through My
					// View counts as supported. Otherwise the server is asked by camera id, using
					// the extended id for Crystal-type servers; outside that login mode it is
					// asked by index.
					if(Toolkit.loginFromMyView)
					{
						if(pair.second.getServerLoginMyView() == false){
							camSupport = true;
						} else {
							if(pair.second.getServerType() == ServerInfo.ServerTypeIsCrystal)// -> MONITOR mode
							{
								NpIDExtSerializable npIDEx = new NpIDExtSerializable();
								npIDEx.localID = pair.first.GetCameraNpIDExt().localID;
								npIDEx.centralID = pair.first.GetCameraNpIDExt().centralID;
								camSupport = pair.second.getCamSupportProfileByIdExt(npIDEx);
							}
							else
							{
								NpID npID = new NpID();
								npID.localID = pair.first.GetCameraNpID().localID;
								npID.centralID = pair.first.GetCameraNpID().centralID;
								camSupport = pair.second.getCamSupportProfileById(npID);
							}
														
						}				
					}					
					else
					{										
						camSupport = pair.second.getCamSupportProfile(index);				
					}
					
					// An unsupported camera only gets the message: no listener is added and its
					// stream status is not touched.
					if (camSupport == false) {
						grid_[y][x].PacketReceive(pair.first, no_second_streaming_event_);
					} else {
						grid_[y][x].CameraConnecting(pair.first, pair.second.getServerOdmName());
					}

					// In My View login, listeners are keyed by camera id, extended for
					// Crystal-type servers; otherwise they are keyed by index.
					if (camSupport == true) {
						if(Toolkit.loginFromMyView)
						{
							if(pair.second.getServerType() == ServerInfo.ServerTypeIsCrystal)// -> MONITOR mode
							{
								pair.second.addMyViewCameraListener(index, grid_[y][x], pair.first.GetCameraNpIDExt());
								pair.second.addMyViewPacketListener(index, grid_[y][x], pair.first.GetCameraNpIDExt());
							}
							else
							{
								pair.second.addMyViewCameraListener(index, grid_[y][x], pair.first.GetCameraNpID());
								pair.second.addMyViewPacketListener(index, grid_[y][x], pair.first.GetCameraNpID());							
							}
																					
						}
						else
						{
							pair.second.addCameraListener(index, grid_[y][x]);
							pair.second.addPacketListener(index, grid_[y][x]);
						}		
                                                // Each attached camera is put on the minimum stream
                                                // profile before being marked connecting.
                                                pair.first.SetCameraStreamProfile(NpDefine.NpStreamProfile.MINIMUM);
						pair.first.SetCameraStatus(CameraStreamingHandle.CameraConnecting);
					}
				}
			}
			break;
		}
	}
	

	/**
	 * Rebuild used on later size changes: listeners move from the old cells to the new ones.
	 * Cameras are neither marked disconnecting nor given a new profile or status, so their streams
	 * keep running.
	 */
	public void SetCameraLayout2(int layout) {
		Toolkit.gridLayout = layout;
		
		//Delete
		if (grid_ != null) {
			int col_length = grid_[0].length;

			for (int y = 0; y < grid_.length; y++) {
				for (int x = 0; x < col_length; x++) {
					// Every cell of the old grid needs an entry here; unboxing a missing one
					// throws NullPointerException.
					int location = preview_index_map_.get(grid_[y][x]);
					
					Pair<CameraStreamingHandle, RemoteServer> pair = preview_cam_map_.get(location);
					if (pair != null) {
						// My View listeners were added by camera id, so they are removed the same way.
						if(Toolkit.loginFromMyView)
						{
							if(pair.second.getServerType() == ServerInfo.ServerTypeIsCrystal)// -> MONITOR mode
							{
								pair.second.removeMyViewCameraListener(location, grid_[y][x], pair.first.GetCameraNpIDExt());
								pair.second.removeMyViewPacketListener(location, grid_[y][x], pair.first.GetCameraNpIDExt());
							}
							else
							{
								pair.second.removeMyViewCameraListener(location, grid_[y][x], pair.first.GetCameraNpID());
								pair.second.removeMyViewPacketListener(location, grid_[y][x], pair.first.GetCameraNpID());
							}
						}
						else
						{
							pair.second.removeCameraListener(location, grid_[y][x]);
							pair.second.removePacketListener(location, grid_[y][x]);
						}
					}
					grid_[y][x].measure(0, 0);
					preview_index_map_.remove(grid_[y][x]);
				}
				grid_[y] = null;
			}
			grid_ = null;
		}
		
		// Set before the build so GetViewCount and GetTotalPage already use the new page size.
		grid_type_ = layout;

		//Create
		switch (layout) {
		case GRID_1X1:
		case GRID_1X2:
		case GRID_1X3:
		case GRID_2X2:
		case GRID_2X3:
		case GRID_3X5:
			// Grid dimensions follow the same table as SetCameraLayout.
			int grid_col_max = MAX_GRID_COL_L;
			if(Toolkit.isPortrait == true){
				grid_col_max = MAX_GRID_COL_P;
				if( layout == GRID_2X3) {
					grid_ = new PreviewView[3][2];
				} else if(layout == GRID_2X2){
					grid_ = new PreviewView[2][2];
				} else if(layout == GRID_1X3){
					grid_ = new PreviewView[3][1];
				} else if(layout == GRID_1X2){
					grid_ = new PreviewView[2][1];
				} else if(layout == GRID_3X5){
					grid_ = new PreviewView[5][3];
				} else if(layout == GRID_1X1){
					grid_ = new PreviewView[1][1];
				}
			} else {
				// Create new grid view
				if( layout == GRID_2X3) {
					grid_ = new PreviewView[2][3];
				} else if(layout == GRID_2X2){
					grid_ = new PreviewView[2][2];
				} else if(layout == GRID_1X3){
					grid_ = new PreviewView[1][3];
				} else if(layout == GRID_1X2){
					grid_ = new PreviewView[1][2];
				} else if(layout == GRID_3X5){
					grid_ = new PreviewView[3][5];
				} else if(layout == GRID_1X1){
					grid_ = new PreviewView[1][1];
				}
			}
			ResetCameraLayout();

			// Calculate height & width of grid view
			int height = canvas_height_ / grid_.length;
			int width = canvas_width_ / grid_[0].length;
			for (int y = grid_.length - 1; y >= 0; y--) {
				for (int x = grid_[0].length - 1; x >= 0; x--) {
					int index = x + (grid_[0].length * y); 
					if(Toolkit.pageIndex > 0 && Toolkit.pageIndex  < GetTotalPage()){
						index += Toolkit.pageIndex * GetViewCount();
					}
					
					int key = (grid_col_max * y) + x;
					grid_[y][x] = preview_pool_.get(key);
					grid_[y][x].measure(width, height);
					preview_index_map_.put(grid_[y][x], index);

					Pair<CameraStreamingHandle, RemoteServer> pair = preview_cam_map_.get(index);
					if (pair == null) {
						grid_[y][x].SetNoVideo();
						continue;
					}

					{
						// The listener removal here uses the camera index, like the listeners added
						// below.
						if(Toolkit.loginFromMyView)
						{
							if(pair.second.getServerType() == ServerInfo.ServerTypeIsCrystal)// -> MONITOR mode
							{
								pair.second.removeMyViewPacketListener(index, grid_[y][x], pair.first.GetCameraNpIDExt());
								pair.second.removeMyViewCameraListener(index, grid_[y][x], pair.first.GetCameraNpIDExt());
							}
							else
							{
								pair.second.removeMyViewPacketListener(index, grid_[y][x], pair.first.GetCameraNpID());
								pair.second.removeMyViewCameraListener(index, grid_[y][x], pair.first.GetCameraNpID());
							}
						}
						else
						{
							pair.second.removeCameraListener(index, grid_[y][x]);
							pair.second.removePacketListener(index, grid_[y][x]);
						}								
					}
						

					grid_[y][x].SetWithVideo();
					
					boolean camSupport = false;
					if(Toolkit.loginFromMyView)
					{
						if(pair.second.getServerType() == ServerInfo.ServerTypeIsCrystal)// -> MONITOR mode
						{
							NpIDExtSerializable npIDEx = new NpIDExtSerializable();
							npIDEx.localID = pair.first.GetCameraNpIDExt().localID;
							npIDEx.centralID = pair.first.GetCameraNpIDExt().centralID;
							camSupport = pair.second.getCamSupportProfileByIdExt(npIDEx);
						}
						else
						{
							NpID npID = new NpID();
							npID.localID = pair.first.GetCameraNpID().localID;
							npID.centralID = pair.first.GetCameraNpID().centralID;
							camSupport = pair.second.getCamSupportProfileById(npID);
						}						
					}				
					else
					{										
						camSupport = pair.second.getCamSupportProfile(index);				
					}
					
					if (camSupport == false) {
						grid_[y][x].PacketReceive(pair.first, no_second_streaming_event_);
					} else {
						grid_[y][x].CameraConnecting(pair.first, pair.second.getServerOdmName());
					}

					if (camSupport == true) {
						if(Toolkit.loginFromMyView)
						{
							if(pair.second.getServerType() == ServerInfo.ServerTypeIsCrystal)// -> MONITOR mode
							{
								pair.second.addMyViewCameraListener(index, grid_[y][x], pair.first.GetCameraNpIDExt());
								pair.second.addMyViewPacketListener(index, grid_[y][x], pair.first.GetCameraNpIDExt());
							}
							else
							{
								pair.second.addMyViewCameraListener(index, grid_[y][x], pair.first.GetCameraNpID());
								pair.second.addMyViewPacketListener(index, grid_[y][x], pair.first.GetCameraNpID());
							}
						}
						else
						{
							pair.second.addCameraListener(index, grid_[y][x]);
							pair.second.addPacketListener(index, grid_[y][x]);
						}
						grid_[y][x].CameraConnecting(pair.first, pair.second.getServerOdmName());
					}

				}
			}
			break;
		}
	}
	
	/**
	 * No pairs are moved here. The cells now showing src and dest are detached, marked
	 * disconnecting, dropped from preview_index_map_ and blanked; MyViewReConnectCamera(src, dest)
	 * later reattaches them. Returns false only when no grid exists.
	 */
	public boolean ChangeCameraPos(int src, int dest) {
		if (grid_ == null) {
			return false;
		}

		// detach the previews at both positions
		for (int y = 0; y < grid_.length; y++) {
			for (int x = 0; x < grid_[0].length; x++) {
				if (preview_index_map_.containsKey(grid_[y][x])) {
					// The index is computed from the cell's position and the current page, not
					// read from preview_index_map_.
					int index = x + (grid_[0].length * y);
					if(Toolkit.pageIndex > 0 && Toolkit.pageIndex  < GetTotalPage()){
						index += Toolkit.pageIndex * GetViewCount();
					}
					
					if(index == src || index == dest)
					{
						// Detaches before the map entry goes, since RemoveCameraPreview looks the
						// index up in that map.
						RemoveCameraPreview(grid_[y][x]);					
						preview_index_map_.remove(grid_[y][x]);
						grid_[y][x].SetNoVideo();
					}
				}
			}
		}

		return true;
	}

	/**
	 * A null server or handle clears the slot and recomputes max_index_ over the remaining keys.
	 * If no keys remain, max_index_ is 0. Otherwise, listeners of a previous, other camera on a
	 * view showing this index are removed before the new pair is stored; a view that keeps its
	 * camera keeps its listeners. The view itself is not reconnected here.
	 */
	public void SetCamera(int index, RemoteServer server, CameraStreamingHandle handle) {
		if (server == null || handle == null) {
			// Runs before the key is removed, so the old pair is still found and its listeners can
			// be detached.
			RemoveCameraPreview(index);
			// clear	
			preview_cam_map_.remove(index);
			
			// re-calculate max_index_
			max_index_ = 0;
			// Example: keys 0 to 14 from InitComponents plus 20; clearing 20 leaves max_index_ at
			// 14.
			for(Integer id : preview_cam_map_.keySet()){
					if(max_index_ < id.intValue()){
						max_index_ 	= id;
					}
			}
			
			return;
		}

		// Only the first view mapped to this index is handled.
		for (PreviewView x : preview_index_map_.keySet()) {
			if (preview_index_map_.get(x).intValue() != index) {
				continue;
			}

			Pair<CameraStreamingHandle, RemoteServer> pair = preview_cam_map_.get(index);
			if (pair != null && pair.first != handle) {
				if(Toolkit.loginFromMyView)
				{
					
					// The previous camera's own server holds the listeners.
					if(pair.second.getServerType() == ServerInfo.ServerTypeIsCrystal)// -> MONITOR mode
					{
						pair.second.removeMyViewPacketListener(index, x, pair.first.GetCameraNpIDExt());
						pair.second.removeMyViewCameraListener(index, x, pair.first.GetCameraNpIDExt());
					}
					else
					{
						pair.second.removeMyViewPacketListener(index, x, pair.first.GetCameraNpID());
						pair.second.removeMyViewCameraListener(index, x, pair.first.GetCameraNpID());
					}										
	
				}
				else
				{
					pair.second.removeCameraListener(index, x);
					pair.second.removePacketListener(index, x);
				}	
			}
			break;
		}

		// re-calculate max_index_
		if (max_index_ < index) {
			max_index_ = index;
		}

		Pair<CameraStreamingHandle, RemoteServer> pair = Pair.create(handle, server);
		preview_cam_map_.put(index, pair);
	}	
	
	/**
	 * For the current page's cells at src and dest, restores their map entries and reattaches
	 * whatever camera is now stored at each index. Listeners are always the My View kind whatever
	 * Toolkit.loginFromMyView holds. The page offset skips the range check the builders use. Needs
	 * a built grid_ and always returns true.
	 */
	public boolean MyViewReConnectCamera(int src, int dest) {
		
		for (int y = 0; y < grid_.length; y++) {
			for (int x = 0; x < grid_[0].length; x++) {
				// Example: 2x3 on page 1, row 0 column 2 gives 6 + 0 + 2 = 8.
				int index = Toolkit.pageIndex * GetViewCount() + (grid_[0].length * y) + x;
				Pair<CameraStreamingHandle, RemoteServer> pair = preview_cam_map_.get(index);
											
				if(index == src || index == dest)
					{
					preview_index_map_.put(grid_[y][x], index);
					
					if(pair != null){
						grid_[y][x].SetWithVideo();
						
						boolean camSupport = false;
						if(!pair.second.getServerLoginMyView())
						{
							camSupport = true;
						} else {
							if(pair.second.getServerType() == ServerInfo.ServerTypeIsCrystal)// -> MONITOR mode
							{
								NpIDExtSerializable npIDEx = new NpIDExtSerializable();
								npIDEx.localID = pair.first.GetCameraNpIDExt().localID;
								npIDEx.centralID = pair.first.GetCameraNpIDExt().centralID;
								camSupport = pair.second.getCamSupportProfileByIdExt(npIDEx);
							}
							else
							{
								NpID npID = new NpID();
								npID.localID = pair.first.GetCameraNpID().localID;
								npID.centralID = pair.first.GetCameraNpID().centralID;
								camSupport = pair.second.getCamSupportProfileById(npID);
							}
						}
		
						// Here the view is told it is connecting before listeners are added, then
						// the stream gets the minimum profile and the connecting status.
						if (camSupport == true) {		
							grid_[y][x].CameraConnecting(pair.first, pair.second.getServerOdmName());
							if(pair.second.getServerType() == ServerInfo.ServerTypeIsCrystal)// -> MONITOR mode
							{
								pair.second.addMyViewPacketListener(index, grid_[y][x], pair.first.GetCameraNpIDExt());
								pair.second.addMyViewCameraListener(index, grid_[y][x], pair.first.GetCameraNpIDExt());
							}
							else
							{
								pair.second.addMyViewPacketListener(index, grid_[y][x], pair.first.GetCameraNpID());
								pair.second.addMyViewCameraListener(index, grid_[y][x], pair.first.GetCameraNpID());
							}
														
                                                        pair.first.SetCameraStreamProfile(NpDefine.NpStreamProfile.MINIMUM);
							pair.first.SetCameraStatus(CameraStreamingHandle.CameraConnecting);
						} else {
							grid_[y][x].PacketReceive(pair.first, no_second_streaming_event_);
						}
					} else {
						grid_[y][x].SetNoVideo();
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Only checks and stores the page; nothing is redrawn until ChangeToPage or a layout call
	 * reads Toolkit.pageIndex.
	 */
	public boolean GotoPage(int page) {
		if(page >= 0 && page < GetTotalPage()){
			Toolkit.pageIndex = page;
			return true;
		}
		return false;
	}
	
	/**
	 * Derives the page that holds Toolkit.cameraIndex, for example index 13 in 2x3 gives page 13 /
	 * 6 = 2, then redraws. The page stays stored even when ChangeToPage refuses to draw it.
	 */
	public void CheckPage(){
		Toolkit.pageIndex = Toolkit.cameraIndex / GetViewCount();	
		ChangeToPage();
	}
	
	/**
	 * Shifts every cell forward by one page size, judged by the index in the top-left cell.
	 * Example: 2x3 with max_index_ 14 moves from 0 to 6, but from 12 it stops because 18 > 14.
	 * Needs a built grid whose cells all have map entries.
	 */
	public boolean NextPage() {	
		int tmpCameraIndex = preview_index_map_.get(grid_[0][0]) + GetViewCount();
		if(tmpCameraIndex > max_index_)
		{
			return false;
		}
		
		for (int y = 0; y < grid_.length; y++) {
			for (int x = 0; x < grid_[0].length; x++) {
				int index = preview_index_map_.get(grid_[y][x]);
				index += GetViewCount(); 

				Pair<CameraStreamingHandle, RemoteServer> pair = preview_cam_map_.get(index);				
				// The old camera is detached while the map still holds the old index; only then is
				// the new index stored.
				RemoveCameraPreview(grid_[y][x]);
				preview_index_map_.put(grid_[y][x], index);

				if (pair == null) {
					grid_[y][x].SetNoVideo();
					continue;
				}

				grid_[y][x].SetWithVideo();
				
				boolean camSupport = false;
				if(Toolkit.loginFromMyView)
				{
					{
								if(!pair.second.getServerLoginMyView())
								{
									camSupport = true;
								} else {
									if(pair.second.getServerType() == ServerInfo.ServerTypeIsCrystal)// -> MONITOR mode
									{
										NpIDExtSerializable npIDEx = new NpIDExtSerializable();
										npIDEx.localID = pair.first.GetCameraNpIDExt().localID;
										npIDEx.centralID = pair.first.GetCameraNpIDExt().centralID;
										camSupport = pair.second.getCamSupportProfileByIdExt(npIDEx);
									} 
									else
									{
										NpID npID = new NpID();
										npID.localID = pair.first.GetCameraNpID().localID;
										npID.centralID = pair.first.GetCameraNpID().centralID;
										camSupport = pair.second.getCamSupportProfileById(npID);
									}
								}
						}

						
				} 			
				else
				{										
					camSupport = pair.second.getCamSupportProfile(index);								
				}	
				
				if (camSupport == false) {
					grid_[y][x].PacketReceive(pair.first, no_second_streaming_event_);
				} else {
					grid_[y][x].CameraConnecting(pair.first, pair.second.getServerOdmName());
				}
				
				if (camSupport == true) {
					if(Toolkit.loginFromMyView)
					{
						if(pair.second.getServerType() == ServerInfo.ServerTypeIsCrystal)// -> MONITOR mode
						{
							pair.second.addMyViewPacketListener(index, grid_[y][x], pair.first.GetCameraNpIDExt());
							pair.second.addMyViewCameraListener(index, grid_[y][x], pair.first.GetCameraNpIDExt());
						}
						else
						{
							pair.second.addMyViewPacketListener(index, grid_[y][x], pair.first.GetCameraNpID());
							pair.second.addMyViewCameraListener(index, grid_[y][x], pair.first.GetCameraNpID());
						}																	
					}
					else
					{
						pair.second.addPacketListener(index, grid_[y][x]);
						pair.second.addCameraListener(index, grid_[y][x]);
					}					
					pair.first.SetCameraStatus(CameraStreamingHandle.CameraConnecting);
                                        pair.first.SetCameraStreamProfile(NpDefine.NpStreamProfile.MINIMUM);
				} 	
			}	
		}	
		// The page counters follow the shift; cameraIndex becomes the first index of the new page.
		Toolkit.pageIndex ++; 	
		Toolkit.cameraIndex = Toolkit.pageIndex * GetViewCount(); 		
		return true;
	}
	
	/**
	 * Mirror of NextPage: refuses when the top-left index minus one page size would be negative,
	 * for example from 3 in 2x3.
	 */
	public boolean PreviousPage() {
		int tmpCameraIndex = preview_index_map_.get(grid_[0][0]) - GetViewCount();
		if(tmpCameraIndex < 0)
		{
			return false;
		}
			
		for (int y = 0; y < grid_.length; y++) {
			for (int x = 0; x < grid_[0].length; x++) {
				int index = preview_index_map_.get(grid_[y][x]);
				index -= GetViewCount(); 

				Pair<CameraStreamingHandle, RemoteServer> pair = preview_cam_map_.get(index);				
				RemoveCameraPreview(grid_[y][x]);
				preview_index_map_.put(grid_[y][x], index);

				if (pair == null) {
					grid_[y][x].SetNoVideo();
					continue;
				}

				grid_[y][x].SetWithVideo();
				boolean camSupport = false;
				if(Toolkit.loginFromMyView)
				{
								if(!pair.second.getServerLoginMyView())
								{
									camSupport = true;
								} else { 
									if(pair.second.getServerType() == ServerInfo.ServerTypeIsCrystal)// -> MONITOR mode
									{
										NpIDExtSerializable npIDEx = new NpIDExtSerializable();
										npIDEx.localID = pair.first.GetCameraNpIDExt().localID;
										npIDEx.centralID = pair.first.GetCameraNpIDExt().centralID;
										camSupport = pair.second.getCamSupportProfileByIdExt(npIDEx);
									} 
									else
									{
										NpID npID = new NpID();
										npID.localID = pair.first.GetCameraNpID().localID;
										npID.centralID = pair.first.GetCameraNpID().centralID;
										camSupport = pair.second.getCamSupportProfileById(npID);			
									}
								}					
						
				} 				
				else
				{										
					camSupport = pair.second.getCamSupportProfile(index);								
				}	
				
				if (camSupport == false) {
					grid_[y][x].PacketReceive(pair.first, no_second_streaming_event_);
				} else {
					grid_[y][x].CameraConnecting(pair.first, pair.second.getServerOdmName());
				}
				
				if (camSupport == true) {
					if(Toolkit.loginFromMyView)
					{
						
						if(pair.second.getServerType() == ServerInfo.ServerTypeIsCrystal)// -> MONITOR mode
						{
							pair.second.addMyViewPacketListener(index, grid_[y][x], pair.first.GetCameraNpIDExt());
							pair.second.addMyViewCameraListener(index, grid_[y][x], pair.first.GetCameraNpIDExt());
						}
						else
						{
							pair.second.addMyViewPacketListener(index, grid_[y][x], pair.first.GetCameraNpID());
							pair.second.addMyViewCameraListener(index, grid_[y][x], pair.first.GetCameraNpID());
						}										
					}
					else
					{
						pair.second.addPacketListener(index, grid_[y][x]);
						pair.second.addCameraListener(index, grid_[y][x]);
					}
                                        pair.first.SetCameraStreamProfile(NpDefine.NpStreamProfile.MINIMUM);
					pair.first.SetCameraStatus(CameraStreamingHandle.CameraConnecting);
				} 	
			}
		}
		
		Toolkit.pageIndex --; 
		Toolkit.cameraIndex = Toolkit.pageIndex * GetViewCount(); 	
		return true;
	}

	public void ResetFocus() {
		// Clears the focus flag on all fifteen pool views, placed or not.
		for(int index = 0; index < preview_pool_.size(); index++){
			preview_pool_.get(index).SetHasFocus(false);
		}
	}

	/**
	 * Chains pool views 1 to 14 to their left and upper neighbours with RIGHT_OF and BELOW; pool
	 * view 0 keeps the parameters it was inflated with. An anchor of 0 gives no neighbour on that
	 * side, so the view starts at the parent's left or top edge. Each call replaces the views'
	 * parameters with new WRAP_CONTENT ones.
	 */
	private void ResetCameraLayout() {
		RelativeLayout.LayoutParams rlp;
		// reset layout: 3 columns in portrait, 5 columns in landscape
		if(Toolkit.isPortrait == true){
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.RIGHT_OF, preview_pool_.get(0).getId());
			rlp.addRule(RelativeLayout.BELOW, 0);
			preview_pool_.get(1).setLayoutParams(rlp);

			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.RIGHT_OF, preview_pool_.get(1).getId());
			rlp.addRule(RelativeLayout.BELOW, 0);
			preview_pool_.get(2).setLayoutParams(rlp);

			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.RIGHT_OF, 0);
			// Starts the second row: below view 0 and at the left edge.
			rlp.addRule(RelativeLayout.BELOW, preview_pool_.get(0).getId());
			preview_pool_.get(3).setLayoutParams(rlp);
			
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.BELOW, preview_pool_.get(1).getId());
			rlp.addRule(RelativeLayout.RIGHT_OF, preview_pool_.get(3).getId());
			preview_pool_.get(4).setLayoutParams(rlp);

			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.BELOW, preview_pool_.get(2).getId());
			rlp.addRule(RelativeLayout.RIGHT_OF, preview_pool_.get(4).getId());
			preview_pool_.get(5).setLayoutParams(rlp);
			
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.BELOW, preview_pool_.get(3).getId());
			rlp.addRule(RelativeLayout.RIGHT_OF, 0);
			preview_pool_.get(6).setLayoutParams(rlp);
			
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.RIGHT_OF, preview_pool_.get(6).getId());
			rlp.addRule(RelativeLayout.BELOW, preview_pool_.get(4).getId());
			preview_pool_.get(7).setLayoutParams(rlp);
			
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.BELOW, preview_pool_.get(5).getId());
			rlp.addRule(RelativeLayout.RIGHT_OF, preview_pool_.get(7).getId());
			preview_pool_.get(8).setLayoutParams(rlp);
			
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.BELOW, preview_pool_.get(6).getId());
			rlp.addRule(RelativeLayout.RIGHT_OF, 0);
			preview_pool_.get(9).setLayoutParams(rlp);
			
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.RIGHT_OF, preview_pool_.get(9).getId());
			rlp.addRule(RelativeLayout.BELOW, preview_pool_.get(7).getId());
			preview_pool_.get(10).setLayoutParams(rlp);
						
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.RIGHT_OF, preview_pool_.get(10).getId());
			rlp.addRule(RelativeLayout.BELOW, preview_pool_.get(8).getId());
			preview_pool_.get(11).setLayoutParams(rlp);
						
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.BELOW, preview_pool_.get(9).getId());
			rlp.addRule(RelativeLayout.RIGHT_OF, 0);
			preview_pool_.get(12).setLayoutParams(rlp);	
			
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.BELOW, preview_pool_.get(10).getId());
			rlp.addRule(RelativeLayout.RIGHT_OF, preview_pool_.get(12).getId());
			preview_pool_.get(13).setLayoutParams(rlp);
						
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.BELOW, preview_pool_.get(11).getId());
			rlp.addRule(RelativeLayout.RIGHT_OF, preview_pool_.get(13).getId());
			preview_pool_.get(14).setLayoutParams(rlp);
							
		}
		else {
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.RIGHT_OF, preview_pool_.get(0).getId());
			rlp.addRule(RelativeLayout.BELOW, 0);
			preview_pool_.get(1).setLayoutParams(rlp);

			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.RIGHT_OF, preview_pool_.get(1).getId());
			rlp.addRule(RelativeLayout.BELOW, 0);
			preview_pool_.get(2).setLayoutParams(rlp);

			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.RIGHT_OF, preview_pool_.get(2).getId());
			rlp.addRule(RelativeLayout.BELOW, 0);
			preview_pool_.get(3).setLayoutParams(rlp);

			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.BELOW, 0);
			rlp.addRule(RelativeLayout.RIGHT_OF, preview_pool_.get(3).getId());
			preview_pool_.get(4).setLayoutParams(rlp);

			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Starts the second landscape row: below view 0 and at the left edge.
			rlp.addRule(RelativeLayout.BELOW, preview_pool_.get(0).getId());
			rlp.addRule(RelativeLayout.RIGHT_OF, 0);
			preview_pool_.get(5).setLayoutParams(rlp);

			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.BELOW, preview_pool_.get(1).getId());
			rlp.addRule(RelativeLayout.RIGHT_OF, preview_pool_.get(5).getId());
			preview_pool_.get(6).setLayoutParams(rlp);

			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.RIGHT_OF, preview_pool_.get(6).getId());
			rlp.addRule(RelativeLayout.BELOW, preview_pool_.get(2).getId());
			preview_pool_.get(7).setLayoutParams(rlp);

			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.BELOW, preview_pool_.get(3).getId());
			rlp.addRule(RelativeLayout.RIGHT_OF, preview_pool_.get(7).getId());
			preview_pool_.get(8).setLayoutParams(rlp);

			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.BELOW, preview_pool_.get(4).getId());
			rlp.addRule(RelativeLayout.RIGHT_OF, preview_pool_.get(8).getId());
			preview_pool_.get(9).setLayoutParams(rlp);

			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.BELOW, preview_pool_.get(5).getId());
			rlp.addRule(RelativeLayout.RIGHT_OF, 0);
			preview_pool_.get(10).setLayoutParams(rlp);

			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.RIGHT_OF, preview_pool_.get(10).getId());
			rlp.addRule(RelativeLayout.BELOW, preview_pool_.get(6).getId());
			preview_pool_.get(11).setLayoutParams(rlp);

			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.BELOW, preview_pool_.get(7).getId());
			rlp.addRule(RelativeLayout.RIGHT_OF, preview_pool_.get(11).getId());
			preview_pool_.get(12).setLayoutParams(rlp);

			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.BELOW, preview_pool_.get(8).getId());
			rlp.addRule(RelativeLayout.RIGHT_OF, preview_pool_.get(12).getId());
			preview_pool_.get(13).setLayoutParams(rlp);

			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.BELOW, preview_pool_.get(9).getId());
			rlp.addRule(RelativeLayout.RIGHT_OF, preview_pool_.get(13).getId());
			preview_pool_.get(14).setLayoutParams(rlp);
		}	
							
	}
	
	/**
	 * Detaches a placed view from its camera's server and marks that camera disconnecting. The
	 * view keeps its map entry and what it displays. The view must be in preview_index_map_, since
	 * the looked-up index is unboxed. A null pair skips all of this.
	 */
	private final void RemoveCameraPreview(PreviewView preview) {
		if (preview == null) {
			return;
		}

		int location = preview_index_map_.get(preview);
		Pair<CameraStreamingHandle, RemoteServer> pair = preview_cam_map_.get(location);
		if(pair != null){
			if(Toolkit.loginFromMyView)
			{
				if(pair.second.getServerType() == ServerInfo.ServerTypeIsCrystal)// -> MONITOR mode
				{
					pair.second.removeMyViewCameraListener(location, preview, pair.first.GetCameraNpIDExt());
					pair.second.removeMyViewPacketListener(location, preview, pair.first.GetCameraNpIDExt());
				}
				else
				{
					pair.second.removeMyViewCameraListener(location, preview, pair.first.GetCameraNpID());
					pair.second.removeMyViewPacketListener(location, preview, pair.first.GetCameraNpID());
				}						
	
			}
			else
			{
				// Outside My View login, Crystal-type servers are still detached through the
				// id-keyed calls, and other servers by index.
				if(pair.second.getServerType() == ServerInfo.ServerTypeIsCrystal)// -> MONITOR mode
				{
					pair.second.removeMyViewCameraListener(location, preview, pair.first.GetCameraNpIDExt());
					pair.second.removeMyViewPacketListener(location, preview, pair.first.GetCameraNpIDExt());
				}
				else
				{
					pair.second.removeCameraListener(location, preview);
					pair.second.removePacketListener(location, preview);
				}										
			}
	
			pair.first.SetCameraStatus(CameraStreamingHandle.CameraDisconnecting);
		}
	}

	/**
	 * Detaches the first view shown at this index; nothing happens when no view shows it.
	 */
	private final void RemoveCameraPreview(int index) {
		for (PreviewView x : preview_index_map_.keySet()) {
			if (preview_index_map_.get(x).intValue() != index) {
				continue;
			}

			RemoveCameraPreview(x);
			break;
		}		
	}
	
	/**
	 * Cells per page for the current code; GRID_1X1 and any unknown code give 1. Every page offset
	 * and page count in this class depends on it.
	 */
	private final int GetViewCount() {
		if( grid_type_ == GRID_2X3) {
			return 6;
		} else if(grid_type_ == GRID_2X2){
			return 4;
		} else if(grid_type_ == GRID_1X3){
			return 3;
		} else if(grid_type_ == GRID_1X2){
			return 2;
		} else if(grid_type_ == GRID_3X5){
			return 15;
		}
		return 1;
	}
	
	/**
	 * A pending Toolkit.rcvPushNotificationAlert is consumed and this redraw skipped. Otherwise
	 * the page in Toolkit.pageIndex is shown when GotoPage accepts it; landscape 3x5 skips that
	 * check. Each cell is rebound to index pageIndex * page size + position. Returns whether the
	 * page was drawn.
	 */
	private boolean ChangeToPage(){
		if(Toolkit.rcvPushNotificationAlert){
			Toolkit.rcvPushNotificationAlert = false;
			return false;
		} else {
			if ((!Toolkit.isPortrait && grid_type_ == GRID_3X5) || GotoPage(Toolkit.pageIndex)){
				// A CheckPage before any layout builds the grid here, with the new page already in
				// Toolkit.pageIndex.
				if (grid_ == null) {
					SetCameraLayout(grid_type_);
				}

				// camera on
				for (int y = 0; y < grid_.length; y++) {
					for (int x = 0; x < grid_[0].length; x++) {
						// The offset is applied without the range check the builders use. Example:
						// 2x3 on page 2, row 0 column 1 gives 12 + 0 + 1 = 13.
						int index = Toolkit.pageIndex * GetViewCount() + (grid_[0].length * y) + x;  
						
						Pair<CameraStreamingHandle, RemoteServer> pair = preview_cam_map_.get(index);
						
						// The old camera is detached under its old index before the new index is
						// stored.
						RemoveCameraPreview(grid_[y][x]);
						preview_index_map_.put(grid_[y][x], index);
						
						if (pair == null) {
							grid_[y][x].SetNoVideo();
							continue;
						}
						
						grid_[y][x].SetWithVideo();
						// This view's listeners for the new index are removed first, so that
						// adding them below does not stack a second registration when the view
						// already listened for this camera.
						if(Toolkit.loginFromMyView)
						{
							if(pair.second.getServerType() == ServerInfo.ServerTypeIsCrystal)// -> MONITOR mode
							{
								pair.second.removeMyViewPacketListener(index, grid_[y][x], pair.first.GetCameraNpIDExt());
								pair.second.removeMyViewCameraListener(index, grid_[y][x], pair.first.GetCameraNpIDExt());
							}
							else
							{
								pair.second.removeMyViewPacketListener(index, grid_[y][x], pair.first.GetCameraNpID());
								pair.second.removeMyViewCameraListener(index, grid_[y][x], pair.first.GetCameraNpID());
							}
													
						}
						else
						{
							pair.second.removeCameraListener(index, grid_[y][x]);
							pair.second.removePacketListener(index, grid_[y][x]);
						}				
												
						boolean camSupport = false;
						if(Toolkit.loginFromMyView)
						{
							{
								if(!pair.second.getServerLoginMyView())
								{
									camSupport = true;
								} else {
									if(pair.second.getServerType() == ServerInfo.ServerTypeIsCrystal)// -> MONITOR mode
									{
										NpIDExtSerializable npIDEx = new NpIDExtSerializable();
										npIDEx.localID = pair.first.GetCameraNpIDExt().localID;
										npIDEx.centralID = pair.first.GetCameraNpIDExt().centralID;
										camSupport = pair.second.getCamSupportProfileByIdExt(npIDEx);
									} 
									else
									{
										NpID npID = new NpID();
										npID.localID = pair.first.GetCameraNpID().localID;
										npID.centralID = pair.first.GetCameraNpID().centralID;
										camSupport = pair.second.getCamSupportProfileById(npID);		
									}
								}
							}
						} 						
						else
						{										
							camSupport = pair.second.getCamSupportProfile(index);								
						}	
						
						//View no support graphic
						if(camSupport == false){
							grid_[y][x].PacketReceive(pair.first, no_second_streaming_event_);		
						} else {
							grid_[y][x].CameraConnecting(pair.first, pair.second.getServerOdmName());		
						}
			
						if (camSupport == true) {
							if(Toolkit.loginFromMyView)
							{
								if(pair.second.getServerType() == ServerInfo.ServerTypeIsCrystal)// -> MONITOR mode
								{
									pair.second.addMyViewPacketListener(index, grid_[y][x], pair.first.GetCameraNpIDExt());
									pair.second.addMyViewCameraListener(index, grid_[y][x], pair.first.GetCameraNpIDExt());
								}
								else
								{
									pair.second.addMyViewPacketListener(index, grid_[y][x], pair.first.GetCameraNpID());
									pair.second.addMyViewCameraListener(index, grid_[y][x], pair.first.GetCameraNpID());
								}							
							}
							else
							{
								pair.second.addPacketListener(index, grid_[y][x]);	
								pair.second.addCameraListener(index, grid_[y][x]);			
							}
							pair.first.SetCameraStreamProfile(NpDefine.NpStreamProfile.MINIMUM);	
							pair.first.SetCameraStatus(CameraStreamingHandle.CameraConnecting);
						}	
						
					}
				}			
				return true;
			} else {
				return false;
			}
		}
	}


}
