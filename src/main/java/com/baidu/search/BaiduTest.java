/*
 * Main activity that inflates the xmain layout and fills its TabPanel with four tabs, each given a
 * string-resource key, a label, a normal icon and a selected icon.
 */
package com.baidu.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.baidu.search.controls.TabPanel;

public class BaiduTest extends Activity implements TabPanel.OnTabChangedListener {
	private TabPanel mTabPanel;
	private View  mUpdatePanel;
	private View  mHotWordFrame;	

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.xmain);
        
        createTabPanel(1);
    }
    
    /**
     * Setup and the delegate are set before any tab is added, and commit runs only after all four
     * addTab calls, taking the initial tab argument; onCreate passes 1. Tab changes arrive in
     * onTabChanged, which does nothing.
     */
    private void createTabPanel(int initTab) {
    	
    	mTabPanel = (TabPanel)findViewById(R.id.TabPanel);
    	mTabPanel.setup(this);
		mTabPanel.setDelegate(this);
		mTabPanel.setFocusable(false);
		
		mTabPanel.addTab(R.string.news, getString(R.string.news), R.drawable.news, 
				R.drawable.news_select, null);
		mTabPanel.addTab(R.string.hotword, getString(R.string.hotword), R.drawable.web, 
				R.drawable.web_select, null);
		mTabPanel.addTab(R.string.picture, getString(R.string.picture), R.drawable.picture, 
				R.drawable.picture_select, null);
		mTabPanel.addTab(R.string.novel, getString(R.string.novel), R.drawable.novel, 
				R.drawable.novel_select, null);
		mTabPanel.commit(initTab);
    }
    
	@Override
	public void onTabChanged(int tabKey) {
	}
	
}
