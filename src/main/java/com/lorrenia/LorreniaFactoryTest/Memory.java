/*
 * Checks storage by running shell commands that read /proc/driver/nand and, failing that,
 * /proc/partitions, and shows the text on screen. The pass button is enabled only when output was
 * found. Both commands write into one shared buffer, so each getOutput call returns everything
 * read so far.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Memory extends LorreniaFactoryTestItemActivity {
	
	private TextView mCommInfo;
	/**
	 * Never cleared, so output from every execCommand call accumulates here.
	 */
	private StringBuilder sb = new StringBuilder();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(getString(R.string.memory));
		setContentView(R.layout.memory);
		mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
		mTestSuccess.setEnabled(false);
		mTestFail = (Button) findViewById(R.id.buttom_button_2);
		mCommInfo = (TextView) findViewById(R.id.comm_info);
	
		String result = "";
		try {
			String  result_nand= getInfo("cat /proc/driver/nand");
			String  result_emmc= getInfo("cat /proc/partitions");
			// NAND output takes precedence; the partition list is used only when the NAND read
			// gives nothing.
			if(result_nand!=null&& !result_nand.equals("")){
			   result = result_nand + "\n" + getResources().getString(R.string.test_finish) + getResources().getString(R.string.success);
			}
			else if(result_emmc!=null&& !result_emmc.equals("")){
				result = result_emmc + "\n" + getResources().getString(R.string.test_finish) + getResources().getString(R.string.success);
			}
			else{
				result = "\n" + getResources().getString(R.string.test_finish) + getResources().getString(R.string.fail);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mCommInfo.setText(result);
		// An exception leaves result as "", so the pass button stays disabled; otherwise a result
		// that contains the fail string also keeps it disabled.
		if (!result.equals("") && !result.contains(getResources().getString(R.string.fail))) {
			if (!mTestSuccess.isEnabled()){
				mTestSuccess.setEnabled(true);
			}
		}

		
	}
	
	
	private String getInfo(String str)throws Exception {
		String ver = null;
		try {
			// Running through sh -c lets the command string be parsed by the shell.
			String[] args = { "/system/bin/sh", "-c", str };			
			if (execCommand(args) == 0) {
				ver = getOutput();
			}
		} catch (IOException e) {
			
		}
		
		return ver;
	}

	public int execCommand(String[] args)throws Exception {
		Process		proc = Runtime.getRuntime().exec(args);
		
		InputStreamReader in = new InputStreamReader(proc.getInputStream());
		BufferedReader	buf = new BufferedReader(in);
		String		line;

		while ((line = buf.readLine()) != null) {
			sb.append(line).append("\n");
		}

		// Always returns 0, so getInfo reads the buffer whenever no exception occurs.
		return 0;
	}

	public String getOutput() {
		return sb.toString();
	}
}
