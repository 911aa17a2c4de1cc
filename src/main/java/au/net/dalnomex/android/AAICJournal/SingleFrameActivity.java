/*
 * Hosts the app's screens in one fragment placeholder beside a navigation drawer, and tracks
 * membership sign-in. onCreate rechecks stored credentials in the background, builds the drawer
 * menu from the navigation_menu array plus a sign-in or sign-out entry, and shows IssuesFragment.
 * A tap on a drawer entry either swaps the placeholder fragment after clearing the back stack or
 * opens a sign-in or sign-out dialog, whose results come back through the two onDialogResult
 * callbacks. Those callbacks and the validator listener write the MEMERSHIP_SETTINGS preferences,
 * then call updateTopNavList so the last drawer entry matches what AAICJournal.isLoggedIn reports.
 */
package au.net.dalnomex.android.AAICJournal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import au.net.dalnomex.android.AAICJournal.async.MembershipValidator;
import au.net.dalnomex.android.AAICJournal.dialogs.SignInDialogFragment;
import au.net.dalnomex.android.AAICJournal.dialogs.SignOutDialogFragment;
import au.net.dalnomex.android.AAICJournal.fragments.ContactUsFragment;
import au.net.dalnomex.android.AAICJournal.fragments.FavouritesFragment;
import au.net.dalnomex.android.AAICJournal.fragments.IssuesFragment;
import au.net.dalnomex.android.AAICJournal.fragments.SearchFragment;
import au.net.dalnomex.android.AAICJournal.fragments.SettingsFragment;
import au.net.dalnomex.android.AAICJournal.wrapper.TopNavWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SingleFrameActivity extends Activity implements SignInDialogFragment.SigningInResultListener, 
														  SignOutDialogFragment.SigningOutResultListener {
	
	private DrawerLayout drawer;
	private ListView navList;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * When true, the Up/Home button toggles the drawer; when false, it pops one back-stack entry
	 * instead (see onOptionsItemSelected).
	 */
	private boolean hasTopFragment;
	/**
	 * Drawer labels backing the adapter; index 5 is the sign-in/sign-out entry only while the
	 * navigation_menu array has exactly five items.
	 */
	private List<String> topMenu;
	
	TopNavAdapter adapter;
	
	public ActionBarDrawerToggle getDrawerToggle() {
		return drawerToggle;				
	}	
	
	/**
	 * Lets fragments say whether they are a top-level screen, and shows or hides the action bar
	 * home icon to match.
	 */
	public void setHasTopFragment(boolean hasTopFragment) {
		this.hasTopFragment = hasTopFragment;
		getActionBar().setDisplayShowHomeEnabled(hasTopFragment);
	}
	
	/**
	 * Rewrites the label at index 5 in place and tells the adapter to redraw; it needs topMenu and
	 * adapter, so it must not run before onCreate has built them.
	 */
	public void updateTopNavList(){
		
		if(AAICJournal.isLoggedIn())
			topMenu.set(5, "Sign Out");
		else
			topMenu.set(5, "Sign In"); 
		
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		//call the superclass
        super.onCreate(savedInstanceState);

        //apply layout and view
        setContentView(R.layout.fragments_holder);

		// Rechecks saved credentials only when online and already logged in; the result is
		// delivered later on the UI thread, after onCreate has returned, so topMenu exists by the
		// time the listener calls updateTopNavList.
		if(AAICJournal.isOnline()) {
			if(AAICJournal.isLoggedIn()) {
				
				final SharedPreferences prefs = AAICJournal.getContext().getSharedPreferences("MEMERSHIP_SETTINGS", Context.MODE_PRIVATE);  
				
				String username = prefs.getString("USER_NAME", "");
				String password = prefs.getString("PASSWORD", "");
				
				MembershipValidator validator = new MembershipValidator();
				validator.setOnValidatedListener(new MembershipValidator.OnValidatedListener() {					
					@Override
					public void OnValidated(boolean isValid) {
						// A false result, which also covers a request that failed, empties the
						// stored password but keeps the user name, then relabels the menu entry.
						if(!isValid) {
							// stored credentials are no longer valid, sign out
							SharedPreferences.Editor editor = prefs.edit();
			        		editor.putString("PASSWORD", "");
			        		editor.commit();
			        		
			        		updateTopNavList();
			        		
						}
						
					}
				});	
				validator.Validate(username, password);				
			}
			
		}
        
		drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
		navList = (ListView)findViewById(R.id.left_drawer);
		
		String[] testArray = getResources().getStringArray(R.array.navigation_menu);
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and the sign
		// entry must be appended; with five array items the sign entry lands at index 5.
		topMenu = new ArrayList<String>(Arrays.asList(testArray));
		
		if(AAICJournal.isLoggedIn())
			topMenu.add("Sign Out");
		else
			topMenu.add("Sign In");
		
		adapter = new TopNavAdapter(this, R.layout.drawer_list_item, topMenu);

		navList.setAdapter(adapter);
		
		navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	
            	// Position 5 is the appended sign entry: it opens the dialog that matches the
            	// current login state and registers this activity as the result listener, leaving
            	// the shown fragment alone.
            	if(position == 5) {
            		
            		// do Login/Logout
            		if(AAICJournal.isLoggedIn()) {
        				SignOutDialogFragment signOutDialog = new SignOutDialogFragment();
        				signOutDialog.setSignOutResultListener(SingleFrameActivity.this);
        				signOutDialog.show(getFragmentManager(), "signout");
        				
            		} else {
        				SignInDialogFragment signInDialog = new SignInDialogFragment();
        				signInDialog.setSignInResultListener(SingleFrameActivity.this);
        				signInDialog.show(getFragmentManager(), "signin");
            		}
            		
            	} else {
                	// do Other stuff
            		Fragment fragment = null;

	                switch (position) {
		                case 0:	fragment = new IssuesFragment();		                  	break;
		                case 1:	fragment = new FavouritesFragment();	                  	break;
		                case 2:	fragment = new SearchFragment();		                  	break;
		                case 3:	fragment = new ContactUsFragment();		                  	break;
		                case 4:	fragment = new SettingsFragment();		                 	break;
		                
		                default:																break;
	                }             	
                	            		                
	                // Replace the current fragment
            		FragmentManager fm = getFragmentManager();
            		
            		// pop the whole backstack off
            		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            		
                    // After the whole back stack is cleared, the chosen screen replaces whatever
                    // is in the placeholder, so Back from it does not return to earlier screens.
                    FragmentTransaction ft = fm.beginTransaction();
            		ft.replace(R.id.fragment_placeholder, fragment);
            		ft.commit();            		

            	}
            	
                // Runs in both branches, so the drawer closes whether a dialog opened or the
                // screen changed.
                drawer.closeDrawer(navList);

	        }	        			
		});       

        // The toggle links the action bar home icon to the drawer; the overridden callbacks add
        // nothing beyond the base behaviour.
        drawerToggle = new ActionBarDrawerToggle(this, drawer, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {        	
	        @Override
            public void onDrawerClosed(View view) {
	        	super.onDrawerClosed(view);	        	
	        }
	        @Override
	        public void onDrawerOpened(View drawerView) {
	        	super.onDrawerOpened(drawerView);
	        }
	    };
    
	    drawer.setDrawerListener(drawerToggle);
	    
		getActionBar().setDisplayUseLogoEnabled(true);
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	    getActionBar().setHomeButtonEnabled(true);
	    getActionBar().setDisplayShowHomeEnabled(true);
	    getActionBar().setTitle("AIC");		   
	    
		//launch default view
    		FragmentManager fm = getFragmentManager();
    		
    		// pop the whole backstack off
    		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    		
            // Every onCreate, including one that restores saved state, clears the back stack and
            // starts on IssuesFragment.
            FragmentTransaction ft = fm.beginTransaction();
    		ft.replace(R.id.fragment_placeholder, new IssuesFragment());
    		ft.commit();              	
	}
	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
	    // Brings the drawer indicator in line with the drawer's open or closed state once the
	    // views have been restored.
	    drawerToggle.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Forwarded so the toggle can refresh its indicator for the new configuration.
	    drawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){		
		
		// Starts true so the back-stack branch, which sets nothing, reports the event as consumed.
		boolean handled = true;
	    switch(item.getItemId()) {
	        case android.R.id.home: // Respond to the action bar's Up/Home button	        	
	            if(hasTopFragment) {
	            	// The toggle consumes the event by opening or closing the drawer; only if it
	            	// declines does the default handling run.
	            	handled = drawerToggle.onOptionsItemSelected(item);              
		        	if(!handled) 
		        		handled = super.onOptionsItemSelected(item);
	            	
	            } else {
	            	FragmentManager fm = getFragmentManager();
	            	// On a screen below the top level, Up acts like Back and removes one
	            	// back-stack entry at once.
	            	fm.popBackStackImmediate();
	            }
	            break;
	        default:
	        	handled = super.onOptionsItemSelected(item);
	    }
	    return handled;	   
	}	
	
	/**
	 * Renders each drawer label through TopNavWrapper; resourceId is kept so getView can inflate
	 * the same row layout itself.
	 */
	class TopNavAdapter extends ArrayAdapter<String>{
		
		private int resourceId = 0;

		public TopNavAdapter(Context context, int resourceId, List<String> objects) {
			super(context, resourceId, objects);
			this.resourceId = resourceId;
		}
		
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        
	    	// Reuses the recycled row when one is offered; the row layout's root must be a
	    	// TextView or these casts fail.
	    	TextView row = (TextView)convertView;
	        TopNavWrapper wrapper = null;
	        
	        //If we weren't given a view, inflate one
	        if(row == null) {
	            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // Inflated with no parent, so the inflater does not apply the row layout's root
	            // layout parameters.
	            row = (TextView)inflater.inflate(resourceId, null);
	        }

	        String item = getItem(position);

	        // A null label leaves the row as inflated or recycled, so a recycled row can still
	        // show an earlier label.
	        if(item != null){
	        	wrapper = new TopNavWrapper(row);
				wrapper.render(item);
	        }
	        
	        return row;
	    }        	
	}

	@Override
	public void onDialogResult(SignInDialogFragment dialog, int result) {
		 // Result 0 stores only the user name and shows a new sign-in dialog; result 1 stores both
		 // fields, relabels the menu and confirms with a toast; any other value does nothing.
		 switch(result){
			case 0:
            	SharedPreferences prefs = AAICJournal.getContext().getSharedPreferences("MEMERSHIP_SETTINGS", Context.MODE_PRIVATE);  
        		SharedPreferences.Editor editor = prefs.edit();
        		editor.putString("USER_NAME", dialog.getUsername());
        		editor.commit();		
        		
        		//call again
		        SignInDialogFragment newDialog = new SignInDialogFragment();
				newDialog.setSignInResultListener(SingleFrameActivity.this);
				newDialog.show(getFragmentManager(), "signin");
				
		        break;
			case 1:
            	SharedPreferences prefs1 = AAICJournal.getContext().getSharedPreferences("MEMERSHIP_SETTINGS", Context.MODE_PRIVATE);  
        		SharedPreferences.Editor editor1 = prefs1.edit();
        		editor1.putString("USER_NAME", dialog.getUsername());
        		editor1.putString("PASSWORD", dialog.getPassword());
        		editor1.commit();
        		
        		updateTopNavList();
        		Toast.makeText(this, "Signed in successfully", Toast.LENGTH_LONG).show();
		        break;
		 }
	}
	
	@Override
	public void onDialogResult(SignOutDialogFragment dialog, int result) {
		 // Only result 1 signs out: it blanks the stored password, keeps the user name and
		 // relabels the menu; any other result changes nothing.
		 if(result == 1){
        	SharedPreferences prefs1 = AAICJournal.getContext().getSharedPreferences("MEMERSHIP_SETTINGS", Context.MODE_PRIVATE);  
    		SharedPreferences.Editor editor1 = prefs1.edit();
    		editor1.putString("PASSWORD", "");
    		editor1.commit();
    		
    		updateTopNavList();
    		Toast.makeText(this, "Signed out", Toast.LENGTH_LONG).show();
		 
		 }
	}

}
