package com.norvilix.common;

import android.widget.Toast;

import com.ansca.corona.CoronaEnvironment;

import java.io.File;

public class Util {

    /**
     * Accepts a String or a string resource id; any other type fails the Integer cast inside run
     * on the UI thread.
     */
    public static void ShowToast(final Object obj){
        // Toasts must be created and shown on the UI thread, so the call is posted to the Corona
        // activity.
        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
            public void run()
            {   Toast toast = null;
                if(obj instanceof String){
                    String str = (String)obj;
                    toast =Toast.makeText(CoronaEnvironment.getApplicationContext(), str, Toast.LENGTH_LONG);
                } else {
                    Integer resId = (Integer) obj;
                    toast = Toast.makeText(CoronaEnvironment.getApplicationContext(), resId, Toast.LENGTH_LONG);
                }
                toast.show();
            }
        });
    }
    
    /**
     * 디렉토리 삭제 함수 <br>
     * 특정 디렉토리를 삭제하고자 할때 사용한다.<br>
     * 특정 디렉토리 아래 파일 및 디렉토리가 존재하여도 재귀를 이용하여 모두 삭제된다.
     * @param sPath : absolute directory 경로
     * @throws Exception 
     */

     public  static void deleteDir(String sPath) throws Exception{
      // 해당 디렉토리 경로 setting
        
      File deletefile = new File(sPath);
      
      // 해당 디렉토리에 존재하는 File list 저장 
      File[] childFileList = deletefile.listFiles();
      
       // File에 대한 삭제 while Directory에 대한 재귀 delete method call
    
     // A plain file or a missing path has no list.
     if(childFileList != null)
     for(File childFile : childFileList)
      {
       
       // Subdirectories are emptied first because File.delete does not remove a non-empty
       // directory; the final delete of the top directory depends on this order.
       if(childFile.isDirectory()) {
        // 하위 디렉토리 이면 재귀
        deleteDir(childFile.getAbsolutePath());
       }
       else {
        // 하위 디렉토리가 아닌경우 삭제
        childFile.delete(); 
       }
     }
            
     // 최상위 디렉토리 삭제  
     deletefile.delete();
     
    }
}
