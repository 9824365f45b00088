/*
 * Reacts when the driver picks a cancel reason in a CancelReasonDialog, writing straight into that
 * dialog's package-visible fields. Each of the first four options hides the custom text field and
 * stores a fixed reason. The fifth only shows the field, because the dialog reads the typed text
 * when the driver confirms.
 */
package com.braravel.taximeter.dialog;

import android.view.View;
import android.widget.RadioGroup;

import com.braravel.qsonlinemeter.R;

class CancelReasonChangeListener  implements RadioGroup.OnCheckedChangeListener{

	final CancelReasonDialog dialog;
	
	
	
	CancelReasonChangeListener(CancelReasonDialog dialog) {
		super();
		this.dialog = dialog;
	}



	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		switch(checkedId)
		{
		case R.id.rad_1:
			dialog.customReasonEdit.setVisibility(View.GONE);
			dialog.reason = "Mobile switch off or not reachable";
			
			break;
			
			
		case R.id.rad_2:
			dialog.customReasonEdit.setVisibility(View.GONE);
			dialog.reason = "Location is far away";
			
			break;
			
		case R.id.rad_3:
			dialog.customReasonEdit.setVisibility(View.GONE);
			dialog.reason = "Address not traceable";
			
			break;
			
		case R.id.rad_4:
			dialog.customReasonEdit.setVisibility(View.GONE);
			dialog.reason = "Sudden breakdown";
			
			break;
			
		
		// Sets no reason here. CancelReasonDialog.onClick reads customReasonEdit itself when this
		// option is checked.
		case R.id.rad_5:
			dialog.customReasonEdit.setVisibility(View.VISIBLE);
			
			break;
		}
		
	}
	
}
