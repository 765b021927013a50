/*
 * Loads an area-code spreadsheet from the app folder on external storage and groups its rows by
 * city. cityList and zoneCodeList are parallel: the zone list at index i belongs to the city at
 * index i. The constructor runs init at once. On any read failure the error is only printed, so
 * the getters may return null or partly filled lists.
 */
package jaltetix.phone.utils;

import android.os.Environment;
import android.util.Log;

import jaltetix.phone.gip.ConstantClass;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

public class AreaCodeDictionary {
    
    private List<String> cityList;
    private List<List<String>> zoneCodeList;
    
    public AreaCodeDictionary() {
        init();
    }
    
    public void init() {
        String filePath = Environment.getExternalStorageDirectory().toString() + "/" + ConstantClass.APP_FOLDER_NAME + "/area_code_data.xls";
        File excel = new File(filePath);
        
        try {
            Workbook workbook = Workbook.getWorkbook(excel);
            Sheet sheet = workbook.getSheet(0);
            int rowTotal = sheet.getRows();
            
            cityList = new ArrayList<String>();
            zoneCodeList = new ArrayList<List<String>>();
            
            List<String> tempList = null;
            String cityName = null;
        
            // Row 0 is skipped as a header; columns 0, 1 and 2 hold the city, the zone and the
            // area code.
            for (int rowIndex = 1; rowIndex < rowTotal; rowIndex++) {
                String active_city_name = sheet.getCell(0, rowIndex).getContents(); //get city name in row at cell = 0
                String active_zone_name = sheet.getCell(1, rowIndex).getContents(); //get zone name in rowIndex row at cell = 1
                String active_area_code = sheet.getCell(2, rowIndex).getContents(); //get area code in row at cell = 2
                
                // A new group starts whenever the city differs from the previous row's, so rows of
                // one city must be contiguous; a city that reappears later gets a second entry.
                // E.g. rows A, A, B give cityList [A, B] and zone lists of sizes 2 and 1.
                if (null == cityName || (null != cityName && !cityName.equals(active_city_name))) {
                    if(null != tempList){
                        zoneCodeList.add(tempList);
                    }
                    // The group just finished was added above before this list is replaced.
                    tempList = new ArrayList<String>();
                    cityName = active_city_name;
                    cityList.add(active_city_name);
                }
  
                // Each entry is the zone followed by its code in parentheses, e.g. zone Z with
                // code 02 gives "Z(02)".
                tempList.add(active_zone_name + "(" + active_area_code + ")");
            }
            
            // The loop only closes a group when the next city starts, so the last group is added
            // here; tempList stays null when the sheet has no data rows.
            if(null != tempList){
                zoneCodeList.add(tempList);
            }
        
        } catch (BiffException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            // Other failures also log the path that was tried.
            Log.e("de", "plz check file path="+filePath);
        }
    }
    
    public List<String> getCityList() {
        return cityList;
    }
    
    public List<List<String>> getZoneCodeList() {
        return zoneCodeList;
    }
    
}
