/*
 * Fragment shell whose onCreateView returns the field v, which this class initialises to null and
 * never assigns, so it supplies no view of its own. The other fields name XML roots, node lists
 * and template and promotion strings, and the methods shown do not touch them.
 */
package jaltetix.phone.gip;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Top container fragment
 *
 */
public class MainTabContent extends Fragment {

    private TabHost mTabHost;
    private TabManager mTabManager;

    Map<Integer, Object> item = new HashMap<Integer, Object>();

    /**
     * Static, so these two elements are shared by every instance of this fragment.
     */
    private static Element root;
    private static Element listPageRoot;
    private NodeList nodes;
    private NodeList lpNodes;

    private String text;
    private String template;
    private String targetType;
    private String targetId;
    private String promotion_count;
    private String title;
    private String menutype = "";
    private String Node1Id;
    
    private String template_default;
    private String template_androidPhone;
    private String template_androidPad;

    
    private String promotion_default;
    private String promotion_androidPhone;
    private String promotion_androidPad;

    private View v = null;
    
    private GetXmlRoot getRoot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ConstantClass.showLog("mydebug","in MainTabContent");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null from onCreateView gives the fragment no UI.
        return v;
    }
}
