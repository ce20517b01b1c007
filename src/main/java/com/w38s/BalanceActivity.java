/*
 * Shows the cached account balance and a transaction history split into all, debit and credit
 * tabs, each a TransactionListFragment sharing one DateFilter. Users who are not logged in are
 * sent to the login screen before any other setup. Filtering works by restarting the activity:
 * applyFilter and resetFilter write the dates into the launching intent and start it again, and
 * onCreate reads them back into the filter. A successful transfer likewise restarts with the same
 * intent. Bottom sheets host the transfer form, with live thousands formatting of the amount, and
 * the filter form, whose date fields open a calendar dialog.
 */
package com.w38s;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.onyizreload.w38s.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import loading.LoadingDialog;

import app.adapter.TabFragmentAdapter;
import app.dialog.ErrorDialog;
import app.dialog.ThemedAlertBuilder;
import app.settings.TransactionListFragment;
import app.settings2.DateFilter;

import org.json.JSONException;
import org.json.JSONObject;

import app.web.ApiClient;
import app.web.MenuHandler;
import app.web.ToastHelper;

public class BalanceActivity extends BaseActivity {

    /**
     * Created on the first transfer and reused for later ones in the same activity instance.
     */
    LoadingDialog loadingDialog;
    // date filter
    DateFilter dateFilter;
    /**
     * These final fields are initialised with literals, which makes them constant expressions;
     * that is what lets DateTextWatcher use them as case labels. They also serve as the intent
     * extra names.
     */
    final String fromDateKey = "s_from_date";
    final String toDateKey = "s_to_date";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_activity);

        // redirect if user not yet logged in
        if(appPreferences.getUsername().isEmpty() || appPreferences.getToken().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        // disable activity animation
        overridePendingTransition(0, 0);

        // set custom toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // set account balance
        TextView balanceText = findViewById(R.id.accountBalance);
        // Shows the last stored balance string, or the dot3 placeholder when none is stored.
        balanceText.setText(appPreferences.getPrefs().getString("balance_str", getString(R.string.dot3)));

        // open send balance dialog directly
        Intent intent = getIntent();
        if(intent.getBooleanExtra("transfer", false)) {
            showSendDialog();
            // Removed so that restarts with this intent, after a transfer or a filter, don't open
            // the dialog again.
            intent.removeExtra("transfer");
        }
        MaterialButton addBalance = findViewById(R.id.addBalance);
        MaterialButton send = findViewById(R.id.send);

        // The add button is hidden, and the send button is relabelled as add balance and opens
        // DepositActivity; the transfer dialog is still reachable by tapping the balance view.
        addBalance.setVisibility(View.GONE);
        send.setText(R.string.add_balance);
        addBalance.setOnClickListener(this::onAddBalanceClick);
        findViewById(R.id.balance).setOnClickListener(this::onBalanceClick);
        send.setOnClickListener(this::onSendClick);

        boolean hideBottomMenu = (boolean) appPreferences.getConfigValue("hide_bottom_menu", false);
        // filter data by date range
        dateFilter = new DateFilter();
        // The literal keys equal fromDateKey and toDateKey, so dates written by applyFilter and
        // resetFilter are read back here after the restart.
        dateFilter.setFromDate(intent.getStringExtra("s_from_date"));
        dateFilter.setToDate(intent.getStringExtra("s_to_date"));
        // bottom navigation
        BottomNavigationView bottomNav = findViewById(R.id.navigation_bottom);
        // With the bottom menu shown, the balance item is checked; with it hidden, the toolbar
        // gets an up arrow wired to onBackPressed and the scroll view padding is cleared.
        if (!hideBottomMenu) {
          Menu menu = bottomNav.getMenu();
          menu.findItem(R.id.navb_saldo).setChecked(true);
          for(int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
              setupMenuItem(menuItem);
          }
        } else {
          toolbar.setNavigationOnClickListener(this::onBackClick);
          if (getSupportActionBar() != null) {
              getSupportActionBar().setDisplayHomeAsUpEnabled(true);
          }
          // remove view bottom padding
          View nestedScrollView = findViewById(R.id.nestedScrollView);
          nestedScrollView.setPadding(0,0,0,0);

          bottomNav.setVisibility(View.GONE);
        }

        // set view pager
        ViewPager2 viewPager2 = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tabs);
        TabFragmentAdapter tabFragmentAdapter =
                new TabFragmentAdapter(getSupportFragmentManager(), getLifecycle());
        // Only the all tab gets a response callback, so the stored custom bottom menu is cleared
        // from that tab's results alone; the debit and credit tabs pass null.
        tabFragmentAdapter.addFragment(
                new TransactionListFragment("all", dateFilter, response -> clearCustomMenu(bottomNav, response)),
                getString(R.string.all));
        tabFragmentAdapter.addFragment(
                new TransactionListFragment("debet", dateFilter, null),
                getString(R.string.debit));
        tabFragmentAdapter.addFragment(
                new TransactionListFragment("kredit", dateFilter, null),
                getString(R.string.credit));
        viewPager2.setAdapter(tabFragmentAdapter);
        new TabLayoutMediator(
                tabLayout,
                viewPager2,
                (tab, position) -> bindTab(tabFragmentAdapter, tab, position)).attach();
        // change tab typeface
        ViewGroup viewGroup = (ViewGroup) tabLayout.getChildAt(0);
        // This walk must follow attach(), which creates the tab views; each TextView inside each
        // tab gets the app typeface in bold.
        int tabsCount = viewGroup.getChildCount();
        for (int i = 0; i < tabsCount; i++) {
            ViewGroup tabViewChild = (ViewGroup) viewGroup.getChildAt(i);
            int tabChildsCount = tabViewChild.getChildCount();
            for (int j = 0; j < tabChildsCount; j++) {
                View tabViewChildChild = tabViewChild.getChildAt(j);
                if (tabViewChildChild instanceof TextView) ((TextView) tabViewChildChild).setTypeface(getAppTypeface(), Typeface.BOLD);
            }
        }
    }

  private void onAddBalanceClick(View view) {
    Intent intent = new Intent(context, DepositActivity.class);
    startActivity(intent);
  }

  private void onBalanceClick(View view) {
    showSendDialog();
  }

  private void onSendClick(View view) {
    Intent intent = new Intent(context, DepositActivity.class);
    startActivity(intent);
  }
        
  /**
   * Parses the raw response from the all tab and removes custom_bottom_menu only when success is
   * true; malformed JSON is only logged.
   */
  private void clearCustomMenu(BottomNavigationView bottomNav, String result) {
    try {
        JSONObject json = new JSONObject(result);
        if (json.getBoolean("success")) {
            // drop the stored custom bottom menu
            appPreferences.getPrefs().edit().remove("custom_bottom_menu").apply();
        }
    } catch (JSONException ex) {
        ex.printStackTrace();
    }
  }
  
    private static void bindTab(TabFragmentAdapter adapter, TabLayout.Tab tab, int position) {
        tab.setText(adapter.getTitle(position));
    }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      MenuItem menuItem = menu.add(getString(R.string.filter));
      menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
      // instantiate filter menu layout
      View actionView = View.inflate(context, R.layout.filter_menu_item, null);
      // The badge is hidden only when both dates are empty, so a single set date keeps it visible.
      if(dateFilter.getFromDate().isEmpty() && dateFilter.getToDate().isEmpty()) {
          actionView.findViewById(R.id.badge).setVisibility(View.GONE);
      }
      menuItem.setActionView(actionView);
      actionView.setOnClickListener(this::onFilterClick);
      return true;
  }
	
	private void showSendDialog() {
		View view = View.inflate(context, R.layout.send_balance_dialog, null);

		TextView title = view.findViewById(R.id.title);
		title.setText(R.string.send_balance);
		
		BottomSheetDialog sendBalanceDialog = new BottomSheetDialog(context);
    sendBalanceDialog.setContentView(view);
		// Peek height and form wiring wait for the show listener because the content view's height
		// is only known once it has been laid out.
		sendBalanceDialog.setOnShowListener(dialog -> setupSendDialog(view, dialog));
		sendBalanceDialog.show();
	}
  
  private void onBackClick(View view) {
    onBackPressed();
  }
	
	private void showFilterDialog() {
		View view = View.inflate(context, R.layout.balance_filter_dialog, null);

		TextView title = view.findViewById(R.id.title);
		title.setText(R.string.filter);

		BottomSheetDialog filterDialog = new BottomSheetDialog(context);
		filterDialog.setContentView(view);
		filterDialog.setOnShowListener(dialog -> setupFilterDialog(view, dialog));
		filterDialog.show();
	}
  
  private void onFilterClick(View view) {
      showFilterDialog();
  }
  
  /**
   * Every check runs before deciding, so all invalid fields are flagged at once; e.g. a 3-letter
   * username and a 5-character password both get errors in one tap. The errors go to the
   * grandparent because a TextInputEditText sits inside a frame within its TextInputLayout.
   */
  private void submitTransfer(View view, EditText amountInput, View v) {
    TextInputEditText username = view.findViewById(R.id.user);

    // optional field
    TextInputEditText note = view.findViewById(R.id.note);
    TextInputEditText passwordInput = view.findViewById(R.id.password);

            // validate
            boolean error = false;
            if (username.getText() == null || username.getText().length() < 4) {
                ((TextInputLayout) username.getParent().getParent()).setError(getString(R.string.error_username_length)
                );
                error = true;
            }
            // The length counts the separators added by the formatter, so 99 (2 chars) fails and
            // 100 passes.
            if (amountInput.getText() == null || amountInput.getText().length() < 3) {
                ToastHelper.makeCustomToast(context, getString(R.string.error_transfer_amount), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                error = true;
            }
            if (passwordInput.getText() == null || passwordInput.getText().length() < 6) {
                ((TextInputLayout) passwordInput.getParent().getParent()).setError(
                    getString(R.string.password_length_helper)
                );
                error = true;
            }
    if (!error) {
        // Separators are stripped before sending, e.g. 25.000 becomes 25000; an empty note is sent
        // as an empty string.
        sendBalance(username.getText().toString(), amountInput.getText().toString().replaceAll("[^\\d]", ""), note.getText() != null ? note.getText().toString() : "", passwordInput.getText().toString());
    }
  }
	
	private void setupSendDialog(View view, DialogInterface dialogInterface) {
		FrameLayout bottomSheet =
                ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
		// Setting the peek height to the full content height opens the sheet fully expanded
		// instead of partly peeking.
		if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
		
		// initiate amount input
		EditText amount = view.findViewById(R.id.amount);
		amount.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void afterTextChanged(Editable e) {
					// reformat the amount with thousands separators
					amount.removeTextChangedListener(this);
					try {
						String original = e.toString();
						// With the Indonesian locale the grouping separator is a dot, so typing
						// 1234567 shows 1.234.567. An emptied field or a number beyond long range
						// makes parseLong throw, and the text stays unformatted.
						String cleanString = original.replaceAll("[^\\d]", "");
						DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
						formatter.applyPattern("#,##0.###");
						String formatted = formatter.format(Long.parseLong(cleanString));
						amount.setText(formatted);
						// The cursor is moved to the end because setText resets it.
						amount.setSelection(Objects.requireNonNull(amount.getText()).length());
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
					amount.addTextChangedListener(this);
				}
			});
		view.findViewById(R.id.button).setOnClickListener(v -> submitTransfer(view, amount, v));
	}

  /**
   * Restarts this activity with both date extras emptied, so the new instance starts without a
   * filter.
   */
  private void resetFilter(DialogInterface dialog, View view) {
    dialog.dismiss();
    Intent intent = getIntent();
    intent.putExtra("animation", "");
    intent.putExtra(fromDateKey, "");
    intent.putExtra(toDateKey, "");
    startActivity(intent);
    finish();
  }

	private void setupFilterDialog(View view, DialogInterface dialogInterface) {
		FrameLayout bottomSheet =
                ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
		if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
		// initiate view
		TextInputEditText sDate1 = view.findViewById(R.id.sDate1);
		TextInputEditText sDate2 = view.findViewById(R.id.sDate2);
    // The fields are prefilled before the watchers are attached, so these setText calls do not
    // write back into dateFilter.
    sDate1.setText(dateFilter.getFromDate());
    sDate2.setText(dateFilter.getToDate());
    sDate1.setOnClickListener(new DatePickerClickListener(sDate1, getResources().getString(R.string.from_date)));
    sDate2.setOnClickListener(new DatePickerClickListener(sDate2, getResources().getString(R.string.to_date)));
		// sButton1 applies the filter and sButton2 resets it.
		view.findViewById(R.id.sButton1).setOnClickListener(v -> applyFilter(dialogInterface, v));
    view.findViewById(R.id.sButton2).setOnClickListener(v -> resetFilter(dialogInterface, v));
    // The watchers copy every edit into dateFilter, including the picker's clearing and its chosen
    // date; applyFilter then reads those values.
    sDate1.addTextChangedListener(new DateTextWatcher(fromDateKey));
    sDate2.addTextChangedListener(new DateTextWatcher(toDateKey));
	}

  /**
   * Relies on DateTextWatcher having already stored the field values in dateFilter, then restarts
   * with them as extras.
   */
  private void applyFilter(DialogInterface dialog, View view) {
    dialog.dismiss();
    Intent intent = getIntent();
    intent.putExtra("animation", "");
    intent.putExtra(fromDateKey, dateFilter.getFromDate());
    intent.putExtra(toDateKey, dateFilter.getToDate());
    startActivity(intent);
    finish();
  }

  /**
   * Routes text changes to the from or to date of the shared filter by key; any other key changes
   * nothing.
   */
  class DateTextWatcher implements TextWatcher {
    
    String key;
    
    DateTextWatcher(String key) {
      this.key = key;
    }
    
  @Override
  public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
	
  }

  @Override
  public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
	
  }

  @Override
  public void afterTextChanged(Editable editable) {
      switch (key) {
          case fromDateKey:
              dateFilter.setFromDate(editable.toString());
              break;
          case toDateKey:
              dateFilter.setToDate(editable.toString());
              break;
      }
    }
  }

  /**
   * Opens a calendar dialog for one date field; the title string doubles as the flag for which
   * field it serves, compared against the from_date resource.
   */
  class DatePickerClickListener implements View.OnClickListener {

    TextInputEditText dateField;
    String title;

    DatePickerClickListener(TextInputEditText dateField, String title) {
      this.dateField = dateField;
      this.title = title;
    }

    @Override
    public void onClick(View v) {
      CalendarView calendarView = new CalendarView(context);
      // Dates after the current moment cannot be picked.
      calendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());
      // 'from' date
      if (title.equals(getResources().getString(R.string.from_date))) {
        if (!dateFilter.getFromDate().isEmpty()) {
            long dateLong = parseDateToMillis(dateFilter.getFromDate());
            if (dateLong != 0) {
                calendarView.setDate(dateLong);
            }
        }
      } else {
        // 'to' date
        long fromMillis = parseDateToMillis(dateFilter.getFromDate());
        if (fromMillis != 0) {
          calendarView.setMinDate(fromMillis);
        }
        if (!dateFilter.getToDate().isEmpty()) {
          long toMillis = parseDateToMillis(dateFilter.getToDate());
          if (toMillis != 0) {
            calendarView.setDate(toMillis);
          }
        }
      }
      // The field is cleared once its date is preselected, so cancelling the picker leaves this
      // date empty.
      dateField.setText("");
      Dialog dialog = new ThemedAlertBuilder(context)
        .setMessage(title)
        .setView(calendarView)
        .create();
      // The date listener is attached once the dialog is shown, and each pick dismisses the
      // dialog, so one tap both sets the date and closes.
      dialog.setOnShowListener(dialogInterface -> listenDateChange(calendarView, dialogInterface));
      dialog.show();
    }
    
    /**
     * Builds dd-MM-yyyy, the pattern parseDateToMillis expects. CalendarView months are
     * zero-based, so dayOfMonth 5 with month 2 yields 05-03 followed by the year.
     */
    private void onDateSet(DialogInterface dialogInterface, CalendarView calendarView, int year, int month, int dayOfMonth) {
      String day = String.valueOf(dayOfMonth);
		  String m = String.valueOf(month + 1);
      String y = String.valueOf(year);
		  if (day.length() == 1) {
		    day = '0' + day;
      }
		  if (m.length() == 1) {
        m = '0' + m;
      }
      String dateString = day + "-" + m + "-" + y;
      dateField.setText(dateString);
      // dismiss dialog
      dialogInterface.dismiss();
    }

    private void listenDateChange(CalendarView calendarView, DialogInterface dialogInterface) {
        calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> onDateSet(dialogInterface, view, year, month, dayOfMonth));
    }
    
  }

    /**
     * Returns 0 for any text that does not parse as dd-MM-yyyy, including the empty string, and
     * callers treat 0 as no date; parsing uses the configuration locale.
     */
    private long parseDateToMillis(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", getResources().getConfiguration().locale);
        long dateLong;
        try {
            Date d = sdf.parse(dateString);
            dateLong = Objects.requireNonNull(d).getTime();
        } catch (ParseException pe) {
            dateLong = 0;
        }
        return dateLong;
    }

	private void sendBalance(String receiver, String amount, String note, String password) {
		// The loading dialog cannot be cancelled and is dismissed in both callbacks before any
		// message is shown.
		if (loadingDialog == null) {
			loadingDialog = (new LoadingDialog.LoadingDialogBuilder(context))
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
		}
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		// The password travels as user_password alongside the standard parameters from
		// buildRequestParams.
		Map<String, String> data = appPreferences.buildRequestParams();
    data.put("receiver", receiver);
    data.put("amount", amount);
    data.put("note", note);
    data.put("user_password", password);
    data.put("submit", "send");
		ApiClient apiClient = new ApiClient(this);
		apiClient.fetch(
                appPreferences.buildApiUrl("send-balance"),
                data,
				new ApiClient.ApiCallback() {
					@Override
					public void onError(String errorMessage) {
						loadingDialog.dismiss();
						ErrorDialog.showError(context, errorMessage, false);
					}

					@Override
					public void onSuccess(String result) {
						loadingDialog.dismiss();
						try {
							JSONObject json = new JSONObject(result);
							if (json.getBoolean("success")) {
								// show success message
								ToastHelper.makeCustomToast(context, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.TYPE_SUCCESS).show();
                // Restarting with the current intent refreshes the balance and the lists; the
                // transfer extra was removed in onCreate, so the send dialog does not reopen.
                startActivity(getIntent().putExtra("animation", ""));
								finish();
							} else {
                ErrorDialog.showError(context, json.getString("message"), false);
              }
						} catch (JSONException e) {
              ErrorDialog.showError(context, Objects.requireNonNull(e.getMessage()), false);
						}
					}
				});
	}

    /**
     * Hands the item to MenuHandler together with the activity context; the unused warning is
     * suppressed because nothing in this class calls it.
     */
    @SuppressWarnings({"unused"})
    public void menuClickListener(MenuItem item) {
        MenuHandler.handleMenuItem(context, item);
    }

  @Override
  public void onBackPressed() {
    // Removes the closing animation after the default back handling, matching the zero-animation
    // open in onCreate.
    super.onBackPressed();
    overridePendingTransition(0, 0); // disable activity animation
  }
}
