/*
 * Builds one page of a three-column icon menu from the element children of a DOM Page node. Each
 * child gets an optional image button, sized against the column width, and a centred label below
 * it. When no node is passed in, the page is looked up in the parent fragment's pageNodes by the
 * "position" argument. A tap on a "tel"-type item first asks for confirmation and then dials
 * through dialogClickListener, with targetTel carrying the number between the two. Any other item
 * hands its attributes to ConstantClass.gotoClass.
 */
package jaltetix.phone.menutype;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// 這隻是用來顯示 menu layout 用的 fragment
@SuppressLint("ValidFragment")
public class ScreenSlidePageFragment extends SherlockFragment {
	
	/**
	 * One listener serves the Yes and No buttons of every confirmation dialog. Yes reads
	 * targetTel, which the button's click handler sets just before the dialog is shown.
	 */
	private DialogInterface.OnClickListener dialogClickListener;
	
	private int position = 0;
	/**
	 * Number from the most recently tapped tel-type button; it must be set before the dialog's Yes
	 * button runs.
	 */
	private String targetTel;
	/**
	 * Page element whose element children become grid cells; it stays null until onCreateView
	 * resolves it when the no-argument constructor was used.
	 */
	private Node pageNode;
	
	// The system re-creates a page after a rotation or a process restore through this
	// constructor; onCreateView then takes its Page element from the menu by its position.
	public ScreenSlidePageFragment(){
		this(null);
	}
	
	@SuppressLint("ValidFragment")
	public ScreenSlidePageFragment(Node node){
		this.pageNode = node;
		this.setRetainInstance(false);
		
		this.dialogClickListener = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	  switch (which){
		          case DialogInterface.BUTTON_POSITIVE:
		              //Yes button clicked
		        	  String callTarget = ("tel:" + targetTel.replace("#", ",").replace("-", ""));
		        	  Intent dial = new Intent(Intent.ACTION_CALL, Uri.parse(callTarget));
		  			  getActivity().startActivity(dial);
		  			  
		  			  Log.i("mydebug", "打電話到" + targetTel);
		              break;

		          case DialogInterface.BUTTON_NEGATIVE:
		              //No button clicked
		        	  break;
		          }
		    	 
		    }
		};

		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.mp_frame_container, container, false);
		Log.d("mydebug", "ScreenSlidePageFragment onCreateView");
		    
        // get item on xml
		Element element;
		// Needs the parent fragment to be a MenuTypeMultiPages and the arguments to hold
		// "position"; otherwise the cast or getArguments() fails.
		if (pageNode == null)
			pageNode = ((MenuTypeMultiPages) getParentFragment()).pageNodes.item(getArguments().getInt("position"));
		NodeList menuNodes = this.pageNode.getChildNodes();
		
        int i;
        int itemCount = 0;
        int row = 0;
        int NUMBER_OF_RESULTS = 3;
        int SCREEN_WIDTH;
        int SCREEN_HEIGHT_OFFSET;
        
        // Column width is a third of ConstantClass.SCREEN_WIDTH, e.g. 1080 / 3 = 360.
        SCREEN_WIDTH = ConstantClass.SCREEN_WIDTH / NUMBER_OF_RESULTS;
        double DENSITY = getResources().getDisplayMetrics().density;
        
        Log.i("mydebug", "gridCellWidth = " + SCREEN_WIDTH + ", density = " + DENSITY);
        
        // The first row starts a fifth of a column width down, e.g. 360 / 5.0 = 72.
        SCREEN_HEIGHT_OFFSET = (int) (SCREEN_WIDTH / 5.0);

		RelativeLayout root =(RelativeLayout) rootView.findViewById(R.id.menuItemContainer); 
		
		/* width/height should be calculate based on screen size */
		for(i=0; i < menuNodes.getLength(); i++){
			
			Node n = menuNodes.item(i);
	        // Only element children count as items, so text or comment nodes between them leave
	        // itemCount and the column unchanged.
	        if (n.getNodeType() == Node.ELEMENT_NODE) {
	        	
	        	// start a new row after every NUMBER_OF_RESULTS items
	        	if ((itemCount > 0 && itemCount % NUMBER_OF_RESULTS == 0))
		            row++;
	        	
	            element = (Element) n;
	            final String text = element.getAttribute("text");
	            String iconPath = element.getAttribute("icon");
	            // Each row is one column width tall, e.g. row 1 with width 360 gives top = 360 +
	            // 72 = 432.
	            int top = (int) (row   * (SCREEN_WIDTH) + SCREEN_HEIGHT_OFFSET);
	            	            
	            // Items with an empty icon attribute get only a label.
	            if(iconPath.length() > 0 ){
		            ImageButton btn = new ImageButton(getActivity()); //建立一個 button 將它產生
		            
		            try{
			            Drawable img = ConstantClass.getDrawable(getActivity(), iconPath);
		            
		                // A drawable that is not a BitmapDrawable throws here; the catch below
		                // then drops the button, and the label still goes at the row's top.
		                BitmapDrawable imgBM = (BitmapDrawable)img;
		                int width = imgBM.getBitmap().getWidth();
		                int height = imgBM.getBitmap().getHeight();
			            
			            btn.setBackgroundDrawable(img);
			            
		            	RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
		            			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		            	
		            	// Compares the bitmap width divided by density against 70% of the column.
		            	// E.g. column 360, density 2, bitmap 600x400: 300 > 252, so the size
		            	// becomes 252 x (400 x 252/600) = 252x168.
		            	if( (width / DENSITY) > (SCREEN_WIDTH * 0.7) ){
		                	// so large, we will make width to 0.7 of SCREEN_WIDTH
		                	// and scale to the same ratio of height
		                	double setWidth = SCREEN_WIDTH * 0.7;
		                	double setHeight = height * (setWidth / width);
		                	rp.width = (int)setWidth;
		                	rp.height = (int)setHeight;
		                	width = (int)setWidth;
		                	height = (int)setHeight;

		                }else if( (width / DENSITY) < (SCREEN_WIDTH * 0.4) ){
		                	// so small, we will make width to 0.6 of SCREEN_WIDTH
		                	// and scale to the same ratio of height
		                	double setWidth = SCREEN_WIDTH * 0.6;
		                	// E.g. column 360, density 2, bitmap 200 wide: 100 < 144, so the width
		                	// becomes 216 and the height scales by 216/200.
		                	double setHeight = height * (setWidth / width);
		                	rp.width = (int)setWidth;
		                	rp.height = (int)setHeight;
		                	width = (int)setWidth;
		                	height = (int)setHeight;
		                	
		                }else{
		                	// set width and height as original size
		                	rp.width = width;
		                	// Between 40% and 70% of the column, the bitmap keeps its pixel size.
		                	rp.height = height;
		                }
		                
		                // Centres the icon in its column. E.g. width 252 in a 360 column gives
		                // offset 54, so the third column's left edge is 720 + 54 = 774.
		                int offset_x = (int) ((SCREEN_WIDTH - width) / 2);
		                int left = (int) ((itemCount % NUMBER_OF_RESULTS)*SCREEN_WIDTH + offset_x);
		                
		                rp.leftMargin = left;
		                rp.topMargin = top;
		                btn.setLayoutParams(rp);
		                btn.setScaleType(ImageView.ScaleType.FIT_XY);
		                // The element rides on the view so the click handler reads the tapped
		                // item's own attributes.
		                btn.setTag(element);
		                
		            	btn.setOnClickListener(new ImageButton.OnClickListener(){
		      			  public void onClick(View v) {
		      				Element element = (Element) v.getTag();
		      				// A target type of "tel", in any letter case, leads to a call prompt;
		      				// every other value navigates instead.
		      				if(element.getAttribute(ConstantClass.XML_ATTRIBUTE_TARGETTYPE) != null && element.getAttribute(ConstantClass.XML_ATTRIBUTE_TARGETTYPE).equalsIgnoreCase("tel")){
		      					if(element.getAttribute(ConstantClass.XML_ATTRIBUTE_TARGETTEL) != null){
		      						
		      						Log.d("mydebug", "dial " + element.getAttribute(ConstantClass.XML_ATTRIBUTE_TARGETTEL));
		      						// Kept in a field because the dialog listener reads it only
		      						// when the user answers.
		      						targetTel = element.getAttribute(ConstantClass.XML_ATTRIBUTE_TARGETTEL);
		      						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		      						builder.setMessage("確定要撥打電話到" + targetTel + "嗎？").setPositiveButton("是", dialogClickListener)
		      						    .setNegativeButton("否", dialogClickListener).show();
		      						
		      					}
		      				}else{
		      					
		      					Log.d("mydebug", "press text = " + element.getAttribute(ConstantClass.XML_ATTRIBUTE_TEXT));
								Log.d("mydebug", "element childnodes count = " + element.getChildNodes().getLength());
					
								Bundle bundle = new Bundle();
								// Copies the element's attributes into the bundle that gotoClass
								// receives.
								bundle = ConstantClass.getNodeAttrs(bundle, element);
								
								ConstantClass.gotoClass(getActivity(), bundle, 0);
		      				}

		      			  }});
		            	
		                root.addView(btn);
		                
		                // Moves the label 10 below the icon's scaled bottom edge.
		                top = top + height + 10;
		            }catch(Exception e){
		            	// A failure to load or size the icon leaves the button out, but the label
		            	// below is still added.
		            	Log.e("mydebug", "error when iconPath = " + iconPath);
		            }	                
		        }
	            
		        
	            TextView txtFuncName = new TextView(getActivity());
	            txtFuncName.setMaxLines(2);
	            txtFuncName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
	            RelativeLayout.LayoutParams rpTxt = new RelativeLayout.LayoutParams(
	            		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	            rpTxt.topMargin = top;
	            // The label spans 90% of its column, starting 5% in. E.g. with width 360, the
	            // second column gives left 378 and width 324.
	            rpTxt.leftMargin = (int) (((itemCount % NUMBER_OF_RESULTS))*SCREEN_WIDTH+(0.05*SCREEN_WIDTH));
	            rpTxt.width = (int) (SCREEN_WIDTH*0.9);
	            txtFuncName.setGravity(Gravity.CENTER);
	            txtFuncName.setLayoutParams(rpTxt);
	            txtFuncName.setText(text);
	            root.addView(txtFuncName);
	            
	            // itemCount sets both the column (itemCount % 3) and the row, which advances
	            // before every third item.
	            itemCount++;

	        }		
		}
		
		return rootView;		
	
	}  
}
