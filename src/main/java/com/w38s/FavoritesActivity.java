/*
 * Shows the user's favorite vouchers in pages, taking voucher ids from the local favorites table
 * and fetching the vouchers from the API by id. On create it checks login, derives totalPages from
 * the row count, reads every voucher id in table order into voucherIds, then requests the first
 * page. Scrolling to the bottom of the nested scroll view requests the next page, and isLoading
 * keeps requests from overlapping. Swipes or favorite taps remove an item from the adapter at
 * once, but the row is deleted only when the undo snackbar closes, through pendingDeleteId, which
 * the snackbar callbacks and the undo action share.
 */
package com.w38s;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.onyizreload.w38s.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.adapter.ProductListAdapter;

import app.dialog.ErrorDialog;
import app.dialog.OrderFlow;
import app.dialog.ThemedAlertBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings2.AppPreferences;
import app.settings2.Voucher;

import app.web.ApiClient;
import app.util.DatabaseHelper;
import app.web.MenuHandler;
import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;
import app.web.ToastHelper;

public class FavoritesActivity extends BaseActivity {

	Context context;
	AppPreferences settings;
	ApiClient apiClient;
	BottomNavigationView bottomNavigation;
	ProgressBar progressBar;
	SQLiteDatabase database;
	RecyclerView recyclerView;
	ProductListAdapter adapter;
	/**
	 * Every favorite voucher id, ordered by last_order and then id descending; loadFavoriteIds
	 * fills it once and loadNextPage slices pages from it.
	 */
	ArrayList<Integer> voucherIds = new ArrayList<>();
	/**
	 * Ids sent in the most recent page request; each loadNextPage clears and refills it, and the
	 * response handler checks result ids against it.
	 */
	ArrayList<Integer> loadedVoucherIds = new ArrayList<>();
	int pageSize = 10;
	/**
	 * Page counter starting at 1; only the page-1 response hides the shimmer placeholder.
	 */
	int currentPage = 1;
	/**
	 * Set in onCreate as ceil(rows / pageSize), e.g. 23 rows with pageSize 10 gives 3; zero rows
	 * gives 0, so scrolling never requests more.
	 */
	int totalPages = 0;
	/**
	 * Set by onListScrolled before a request and cleared in both API callbacks, so one next-page
	 * request runs at a time.
	 */
	boolean isLoading = false;
	/**
	 * With a value of 1, the next page is requested once the last visible position is at least the
	 * item count minus one.
	 */
	int loadThreshold = 1;
	int totalItemCount = 0;
	int lastVisibleItem = 0;
	GridLayoutManager layoutManager;
	/**
	 * Voucher id whose row waits for deletion: set when a snackbar shows, reset to 0 by undo, read
	 * when the snackbar is dismissed; 0 means nothing to delete.
	 */
	int pendingDeleteId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites_activity);
		context = this;
		settings = AppPreferences.getInstance(this);
		// Without a stored username and token the user goes to login, and the return stops setup
		// before any view or database work.
		if(settings.getUsername().isEmpty() || settings.getToken().isEmpty()) {
			finish();
			startActivity(new Intent(this, LoginActivity.class));
			return;
		}
		apiClient = new ApiClient(this);
		overridePendingTransition(0,0);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		database = new DatabaseHelper(context).getReadableDatabase();
		// The row count alone decides the page total and the empty state; the ids themselves are
		// read later by loadFavoriteIds.
		final long itemCount = DatabaseUtils.queryNumEntries(database, "favorites");
		totalPages = (int) Math.ceil((double) itemCount / pageSize);
		// An empty table shows the empty view and hides the list; the first-page load below then
		// returns early because no ids were read.
		if (itemCount == 0) {
			findViewById(R.id.empty).setVisibility(View.VISIBLE);
			findViewById(R.id.nestedScrollView).setVisibility(View.GONE);
		}
		bottomNavigation = findViewById(R.id.navigation_bottom);
		// When the bottom menu is hidden, the toolbar shows an up arrow that acts as back instead.
		if (!(boolean) settings.getConfigValue("hide_bottom_menu", false)) {
			Menu menu = bottomNavigation.getMenu();
			menu.findItem(R.id.navb_favorite).setChecked(true);
			for (int i = 0; i < menu.size(); i++) {
				setupMenuItem(menu.getItem(i));
			}
		} else {
			toolbar.setNavigationOnClickListener(v -> onNavigationClicked(v));
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
			bottomNavigation.setVisibility(View.GONE);
		}
		progressBar = findViewById(R.id.progressBar);
		SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
		// Pull-to-refresh restarts the activity rather than reloading pages in place.
		swipeRefreshLayout.setOnRefreshListener(() -> reloadActivity());
		NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);
		// setup recyclerview
		recyclerView = findViewById(R.id.recyclerView);
		layoutManager = settings.getProductLayoutManager(settings.isProductImageShown());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		adapter = new ProductListAdapter(this);
		adapter.setShowPriceLabel(true);
		// Tapping the favorite icon removes the item the same way a swipe does.
		adapter.setFavoriteListener(position -> onFavoriteClicked(position));
		adapter.setProductActionListener(new ProductListAdapter.OnProductActionListener() {
			@Override
			public void onItemClick(int position) {
				Intent intent = new Intent(context, ProductDetailsActivity.class);
				intent.putExtra("productModel", adapter.getProduct(position));
				startActivity(intent);
			}

			@Override
			public void onBuyClick(int position) {
				// Buying runs the order dialog flow for the chosen voucher with no preset phone or
				// customer id; on success it opens the transaction details and closes this screen.
				OrderFlow flow = new OrderFlow(FavoritesActivity.this);
				flow.setVoucher(adapter.getProduct(position));
				flow.setPhone(null);
				flow.setCustomerId(null);
				flow.setListener(new OrderFlow.OrderListener() {
					@Override
					public void onTransactionFinished (int newId, String data) {
						Intent intent = new Intent(context, TransactionDetailsActivity.class);
						intent.putExtra("id", newId);
						if (data != null) {
							intent.putExtra("data", data);
						}
						startActivity(intent);
						finish();
					}

					@Override
					public void pickCustomerId(TextInputEditText customerIdField) {
						// The field is stored as the contact target before the picker opens, so
						// the picked contact fills this field.
						setContactTarget(customerIdField);
						openContactPicker();
					}

					@Override
					public void pickPhone(TextInputEditText phoneField) {
						setContactTarget(phoneField);
						openContactPicker();
					}

					@Override
					public void showError (String message) {
						ErrorDialog.showError(context, message, false);
					}
				});
				flow.showNextDialog();
			}
		});
		recyclerView.setAdapter(adapter);
		setupSwipeToDelete();
		// Paging listens to the nested scroll view's scroll position rather than the recycler
		// view's.
		nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> onListScrolled(v, scrollX, scrollY, oldScrollX, oldScrollY));
		// load favorite voucher ids
		loadFavoriteIds();
		// load first page of vouchers
		loadNextPage();
		// Separate request with only the base parameters; on success it removes the saved
		// custom_bottom_menu preference, and errors are ignored.
		Map<String, String> params = settings.buildRequestParams();
		apiClient.fetch(settings.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
			@Override
			public void onError(String error) {
			
			}
			
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					if (json.getBoolean("success")) {
						settings.getPrefs().edit().remove("custom_bottom_menu").apply();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Suppresses the exit animation, matching the zero transition set in onCreate.
		overridePendingTransition(0, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both show and hide entries are added, and only the one that applies to the current
		// setting stays visible; each handler swaps them.
		if (settings.isProductImageButtonShown()) {
			MenuItem showImages = menu.add(getString(R.string.show_images));
			showImages.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
			MenuItem hideImages = menu.add(getString(R.string.hide_images));
			hideImages.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
			showImages.setOnMenuItemClickListener(item -> showImages(showImages, hideImages, item));
			hideImages.setOnMenuItemClickListener(item -> hideImages(hideImages, showImages, item));
			if (settings.isProductImageShown()) {
				showImages.setVisible(false);
			} else {
				hideImages.setVisible(false);
			}
		}
		MenuItem deleteAll = menu.add(getString(R.string.delete_all));
		deleteAll.setOnMenuItemClickListener(item -> onDeleteAllMenuClicked(item));
		return true;
	}

	private void reloadActivity() {
		// Starts a fresh copy of this activity from the same intent, then finishes this one, so
		// the ids, page counters and adapter are rebuilt.
		startActivity(getIntent().putExtra("animation", ""));
		finish();
	}

	/**
	 * Saves the preference and swaps in a new layout manager, which must also go into the field
	 * because onListScrolled reads positions from it.
	 */
	private boolean showImages(MenuItem showImages, MenuItem hideImages, MenuItem item) {
		showImages.setVisible(false);
		hideImages.setVisible(true);
		settings.saveShowProductImage(true);
		ToastHelper.makeCustomToast(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, ToastHelper.TYPE_INFO).show();
		layoutManager = settings.getProductLayoutManager(true);
		recyclerView.setLayoutManager(layoutManager);
		adapter.setShowImages(true);
		return true;
	}

	/**
	 * Mirror of showImages: stores the hidden setting and replaces the field's layout manager with
	 * the no-image one.
	 */
	private boolean hideImages(MenuItem hideImages, MenuItem showImages, MenuItem item) {
		hideImages.setVisible(false);
		showImages.setVisible(true);
		settings.saveShowProductImage(false);
		ToastHelper.makeCustomToast(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, ToastHelper.TYPE_INFO).show();
		layoutManager = settings.getProductLayoutManager(false);
		recyclerView.setLayoutManager(layoutManager);
		adapter.setShowImages(false);
		return true;
	}

	private boolean onDeleteAllMenuClicked(MenuItem item) {
		showDeleteAllDialog();
		return true;
	}

	public void menuClickListener(MenuItem item) {
		MenuHandler.handleMenuItem(context, item);
	}

	private void onNavigationClicked(View v) {
		onBackPressed();
	}

	/**
	 * Clears the whole favorites table at once with no undo, then restarts the activity so it
	 * shows the empty state.
	 */
	private void onDeleteAllConfirmed(DialogInterface dialog, int which) {
		database.delete("favorites", null, null);
		ToastHelper.makeCustomToast(context, getString(R.string.favorites_deleted_all), Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();
		startActivity(getIntent().putExtra("animation", ""));
		finish();
	}

	private static void onDeleteAllCancelled(DialogInterface dialog, int which) {
	}

	private void setupSwipeToDelete() {
		// A swipe in either horizontal direction deletes, and onMove returning false disables drag
		// reordering.
		ItemTouchHelper.SimpleCallback swipeHandler = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				return false;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				int position = viewHolder.getAdapterPosition();
				removeFavorite(position, viewHolder.itemView);
			}

			@Override
			public void onChildDraw(Canvas c, RecyclerView recyclerView,
					  RecyclerView.ViewHolder viewHolder, float dX, float dY,
					  int actionState, boolean isCurrentlyActive) {
				// Paints the danger colour and a delete icon behind the item while it is being
				// swiped.
				new RecyclerViewSwipeDecorator.Builder(context, c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
						.addBackgroundColor(ContextCompat.getColor(context, R.color.danger))
						.addActionIcon(R.drawable.ic_delete_forever_white_24dp)
						.create().decorate();
				super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
			}
		};
		new ItemTouchHelper(swipeHandler).attachToRecyclerView(recyclerView);
	}

	/**
	 * The item leaves the adapter at once but its database row stays until the snackbar closes;
	 * the cancel action puts the voucher back at its old position.
	 */
	private void removeFavorite(int position, View view) {
		Voucher voucher = adapter.getProduct(position);
		adapter.removeProduct(position);
		Snackbar snackbar = Snackbar.make(view, R.string.deleted_from_favorites, Snackbar.LENGTH_LONG);
		snackbar.setAction(R.string.cancel, v -> undoRemove(position, voucher, v));
		snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
			@Override
			public void onDismissed(Snackbar transientBottomBar, int event) {
				super.onDismissed(transientBottomBar, event);
				// delete only when the removal was not undone
				if (pendingDeleteId != 0) {
					// The id is joined straight into the where clause, so it has to stay numeric.
					database.delete("favorites", "voucher_id=" + pendingDeleteId, null);
					// Once the table has no rows left the empty view appears, while the list view
					// stays visible.
					final long itemCount = DatabaseUtils.queryNumEntries(database, "favorites");
					if (itemCount == 0) {
						findViewById(R.id.empty).setVisibility(View.VISIBLE);
					}
				}
				// The bottom navigation slid down by its own height when the snackbar appeared and
				// returns here.
				bottomNavigation.animate().translationY(0).alpha(1.0f)
					.setListener(null);
			}

			@Override
			public void onShown(Snackbar transientBottomBar) {
				super.onShown(transientBottomBar);
				// The id is recorded only when the snackbar appears, and the dismissal callback
				// reads it from there.
				pendingDeleteId = voucher.getId();
				bottomNavigation.animate().translationY(bottomNavigation.getHeight()).alpha(1.0f)
					.setListener(null);
			}
		});
		snackbar.setActionTextColor(Color.YELLOW);
		snackbar.show();
	}

	private void undoRemove(int position, Voucher voucher, View view) {
		// Zeroing the id makes the dismissal callback skip the delete.
		pendingDeleteId = 0;
		adapter.insertProduct(position, voucher);
	}

	private void onFavoriteClicked(int position) {
		// Only a position whose view holder is currently laid out can be removed, because the
		// snackbar is anchored to that holder's view.
		RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
		if (holder != null) {
			removeFavorite(position, holder.itemView);
		}
	}

	private void showDeleteAllDialog() {
		new ThemedAlertBuilder(context).setTitle(R.string.delete_all).setMessage(getString(R.string.clear_favorite_message)).setNegativeButton(R.string.no, (dialog, which) -> onDeleteAllCancelled(dialog, which))
        .setPositiveButton(R.string.yes, (dialog, which) -> onDeleteAllConfirmed(dialog, which)).show();
	}

    // load list id voucher favorite
    @SuppressLint("Range")
	private void loadFavoriteIds() {
		// take all of the records of database
		Cursor cursor = database.rawQuery("select * from favorites order by last_order, id desc", null);
		// The query orders rows by last_order ascending and then id descending, and that order
		// decides which vouchers fall on each page; an empty table runs the loop zero times.
		int rows = cursor.getCount();
		cursor.moveToFirst();
		// looping through all rows and adding to list
		for (int i = 0; i < rows; i++) {
			int voucherId = cursor.getInt(cursor.getColumnIndex("voucher_id"));
			voucherIds.add(voucherId);
			cursor.moveToNext();
		}
		cursor.close();
	}

	/**
	 * Builds a page of up to pageSize ids that continues after the last id of the previous page.
	 * Example: with 23 ids and pageSize 10, the first call sends positions 0 to 9, the next finds
	 * the last loaded id at 9 and sends 10 to 19, and the third sends 20 to 22.
	 */
	private void loadNextPage() {
		if (voucherIds.size() == 0) {
			return;
		}
		int startIndex = 0; // current loaded last id index
		if (loadedVoucherIds.size() != 0) {
			// indexOf returns the first match, so the start position relies on each voucher id
			// appearing once in voucherIds.
			startIndex = voucherIds.indexOf(loadedVoucherIds.get(loadedVoucherIds.size() - 1)) + 1;
			loadedVoucherIds.clear();
		}
		StringBuilder ids = new StringBuilder();
		int totalFavoriteItems = voucherIds.size();
		for (int i = startIndex; i < startIndex + pageSize; i++) {
			if (i < totalFavoriteItems) {
				if (loadedVoucherIds.size() < pageSize) {
					// mark the item id, so the next loading continues after it
					loadedVoucherIds.add(voucherIds.get(i));
					// Each id gets a leading comma, so three ids 5, 8 and 12 are sent as
					// ",5,8,12".
					ids.append(",").append(voucherIds.get(i));
				} else {
					break;
				}
			}
		}
		Map<String, String> params = settings.buildRequestParams();
		params.put("requests[vouchers_by_id][id]", ids.toString());
		apiClient.fetch(settings.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
			@Override
			public void onSuccess(String response) {
				// Only the first page replaces the shimmer placeholder.
				if (currentPage == 1) {
					ShimmerFrameLayout container = findViewById(R.id.shimmer);
					container.stopShimmer();
					container.setVisibility(View.GONE);
				}
				try {
					JSONObject json = new JSONObject(response);
					if (json.getBoolean("success")) {
						if (json.getJSONObject("vouchers_by_id").getBoolean("success")) {
							JSONArray vouchers = json.getJSONObject("vouchers_by_id").getJSONArray("results");
							Map<String, String> descriptions = new HashMap<>();
							for (int i = 0; i < vouchers.length(); i++) {
								JSONObject productItem = vouchers.getJSONObject(i);
								// A result whose id was not in this request has its favorites row
								// deleted, and it is still added to the list below.
								if (!loadedVoucherIds.contains(productItem.getInt("id"))) {
									// remove favorites that were not requested in this page
									database.delete("favorites", "voucher_id=" + productItem.getInt("id"), null);
								}
								// Descriptions are collected by id as a string and saved together
								// after the loop, only when at least one result had one.
								if (productItem.has("description")) {
									descriptions.put(String.valueOf(productItem.getInt("id")), productItem.getString("description"));
								}
								Voucher product = Voucher.fromJson(context, productItem);
								adapter.addProduct(product);
							}
							if (descriptions.size() > 0) {
								settings.saveVoucherDescriptions(descriptions);
							}
						} else {
							ErrorDialog.showError(context, json.getJSONObject("vouchers_by_id").getString("message"), false);
						}
					} else {
						ErrorDialog.showError(context, json.getString("message"), false);
					}
				} catch (JSONException e) {
					ErrorDialog.showError(context, Objects.requireNonNull(e.getMessage()), false);
				}
				// Whatever the outcome, the loading flag, bottom navigation and progress bar are
				// reset so scrolling can request again.
				isLoading = false;
				bottomNavigation.animate().translationY(0).alpha(1.0f)
					.setListener(null);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onError(String error) {
				// A failed first page also removes the shimmer, so the error does not leave the
				// placeholder running.
				if (currentPage == 1) {
					ShimmerFrameLayout container = findViewById(R.id.shimmer);
					container.stopShimmer();
					container.setVisibility(View.GONE);
				}
				ErrorDialog.showError(context, error, false);
				isLoading = false;
				bottomNavigation.animate().translationY(0).alpha(1.0f)
					.setListener(null);
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	// loads the next page once the list is scrolled to the bottom
	private void onListScrolled(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		// Runs only at the exact bottom, where scrollY equals the child's height minus the
		// viewport's height.
		if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
			totalItemCount = layoutManager.getItemCount();
			lastVisibleItem = layoutManager.findLastVisibleItemPosition();
			if (currentPage < totalPages && !isLoading) {
				// With 10 items loaded and the last visible position at 9, 10 <= 9 + 1, so the
				// next page loads.
				if (totalItemCount <= lastVisibleItem + loadThreshold) {
					isLoading = true;
					// The counter advances before the request, so a failed request still counts
					// toward totalPages.
					currentPage++;
					loadNextPage();
					progressBar.setVisibility(View.VISIBLE);
					bottomNavigation.animate().translationY(bottomNavigation.getHeight()).alpha(1.0f)
						.setListener(null);
				}
			}
		}
	}

}
