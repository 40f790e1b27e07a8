/*
 * Binds a list of ScheduleItem rows to a ListView, inflating one scheditem layout per row. getView
 * formats each item's time, type and date through DateUtils, marks weekdays on seven tagged
 * buttons, and highlights one tapped row. Toggling a row's switch is passed to
 * GMSchedActivity.setSchedulerEnabled with that row's position. The adapter keeps the caller's
 * list itself, so changes to that list appear after notifyDataSetChanged.
 */
package com.lansatec.gmpreheat;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public class ScheduleAdapter extends BaseAdapter
{
	Context context;
	ArrayList<ScheduleItem> items;
	LayoutInflater inflater;
	GMSchedActivity activity;
	/**
	 * These are reassigned on every getView call, so they hold only the views of the most recently
	 * bound row.
	 */
	TextView timeView,dateView,typeView;
	Switch enableSwitch;
	/**
	 * Position of the highlighted row, or -1 when no row is selected.
	 */
	int selectedPosition;
	public ScheduleAdapter(Context ctx, ArrayList<ScheduleItem> itemList,GMSchedActivity schedActivity)
	{
		selectedPosition = -1;
		context = ctx;
		items = itemList;
		activity=schedActivity;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount()
	{
		return items.size();
	}
	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	private ScheduleItem getScheduleItem(int position)
	{
		return ((ScheduleItem) getItem(position));
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
		{
		    view = inflater.inflate(R.layout.scheditem,parent, false);
		}
		// Both branches set a color because convertView may be a recycled row that still shows an
		// earlier highlight.
		if (position==selectedPosition)
			view.setBackgroundColor(Color.GREEN);
		else
			view.setBackgroundColor(Color.WHITE);
		final LinearLayout layout = view.findViewById(R.id.infolinear);
		final LinearLayout weekdayLayout = view.findViewById(R.id.siweek);
		LinearLayout hoursOffLayout = view.findViewById(R.id.milinear);
		if (layout != null){
			layout.setTag(position);
			layout.setOnClickListener(new OnClickListener()
			{
	            @Override  
	            public void onClick(final View v) 
	            {  
		          	// Recording the position and calling notifyDataSetChanged rebinds every
		          	// visible row, which moves the highlight to this row.
		          	selectedPosition=position;
		          	v.getFocusables(selectedPosition);
		          	v.setSelected(true);
		          	notifyDataSetChanged();
	            }  
	        });	
		}

		ScheduleItem si = getScheduleItem(position);
		
		timeView=view.findViewById(R.id.siTime);
		dateView=view.findViewById(R.id.siDate);
		enableSwitch=view.findViewById(R.id.siSwitch);
		typeView=view.findViewById(R.id.siType);

		timeView.setText("Run time : "+DateUtils.formatTime(si.getTime()));
		// The listener is cleared first because a recycled view still carries the previous row's
		// listener. Without this, setChecked would report this item's state under the old
		// position.
		enableSwitch.setOnCheckedChangeListener(null);
		enableSwitch.setChecked(si.isEnabled());
		enableSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			  @Override
			  public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				  if(activity!=null)
					  activity.setSchedulerEnabled(position, isChecked);
			  }
		});
		// Type 2 shows as once, with the date visible; 1 shows as days of the week; any other
		// value shows as every day.
		int type=si.getType();
		String typeName="Every day";
		if (type==2)
			typeName="Once";
		else if (type==1)
			typeName="Days of week";
		typeView.setText("Run type : "+typeName);
		dateView.setVisibility(type==2?View.VISIBLE:View.GONE);
		if (type==2)
			dateView.setText("Run date : "+DateUtils.formatDate(si.getDate()));
		if (type==1){
			String days=si.getDays();
			// days must be exactly seven characters, where a 1 at index i−1 selects button sibi
			// and colors it red. Any other length leaves the buttons as the recycled view had
			// them.
			if (days.length()==7)
			{
				int i=1;
				while (i<=7){
					Button b = view.findViewWithTag("sib"+Integer.toString(i));
					if (b!=null){
						b.setSelected(false);
						b.setTextColor(Color.WHITE);
						String s = days.substring(i-1, i);
						if (s.equals("1"))
						{
							b.setTextColor(Color.RED);
							b.setSelected(true);
						}
						b.invalidate();
					}
					i++;
				}
			}
		}
		if (!(weekdayLayout==null || layout==null || hoursOffLayout==null) ){
			weekdayLayout.setVisibility(type==1?View.VISIBLE:View.GONE);
			// The info panel gets round2 when its row is selected and round1 otherwise, but only
			// when all three layouts are found.
			layout.setBackgroundResource(selectedPosition == position?R.drawable.round2:R.drawable.round1);
		}
		view.setFocusableInTouchMode(false);
		return view;
	}
	public void onItemSelected(int position)
	{
	}

	public void onItemRemoved(int position)
	{
	}
    public void onListAttached(ListView lv)
    {
    }
}
