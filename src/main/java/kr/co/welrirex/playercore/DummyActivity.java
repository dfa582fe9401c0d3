/*
 * Minimal Activity that only shows the main layout from its package's R class when created.
 */
package kr.co.welrirex.playercore;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {
     @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.main);
     }
}
