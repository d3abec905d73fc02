/*
 * Loads a program's compiled files into the host's database in the background, stopping at the
 * first file that fails. Back on the UI thread it reports the failing module and cancels. If
 * instead the host reports a problem level above 1, it asks whether to run anyway; otherwise it
 * calls onLoaded. doInBackground writes failedModule and onPostExecute reads it.
 */
package org.rennoro.xp.process;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.LinkedList;
import java.util.List;

import org.rennoro.xp.R;

import app.build.SourceFiles;

import app.config.ProgramConfig;

import app.common.TimedTask;

import settings.AppSettings;

public abstract class LoadProgramTask extends TimedTask<String>
{
	private final ProgramConfig program;
	private final ScriptHost host;
	
	private String failedModule;
	
	protected LoadProgramTask(Context context, ProgramConfig program, ScriptHost host)
	{
		super(context);
		this.program = program;
		this.host = host;
	}
	
	protected abstract void onLoaded();
	protected abstract void onCancel();
	
	/**
	 * Only closes the dialog; onCancel has already run.
	 */
	private static void onFailedAck(DialogInterface _d, int which) {}
	
	private void onRunAnyway(DialogInterface _d, int which)
	{
		onLoaded();
	}
	
	private void onAbort(DialogInterface _d, int which)
	{
		onCancel();
	}
	
	private void onAbortDismiss(DialogInterface _d)
	{
		onCancel();
	}
	
	@Override
	protected void onPostExecute(Integer status)
	{
		super.onPostExecute(status);
		if (status != 0)
		{
			new AlertDialog.Builder(context)
			.setTitle(R.string.problem)
			.setMessage(String.format(context.getString(R.string.failed_load_program_module), failedModule))
			.setPositiveButton(R.string.ok, (d, which) -> onFailedAck(d, which))
			.show();
			
			// onCancel runs right after the dialog is shown, not when it is acknowledged.
			onCancel();
		}
		else
		{
			showToastIfSlow(800);
			
			// Any problem level above 1 asks the user; run calls onLoaded, while abort or cancel
			// calls onCancel.
			if (host.getHost().getProblemLevel() > 1)
				new AlertDialog.Builder(context)
				.setTitle(R.string.problem)
				.setMessage(String.format(context.getString(R.string.problems_occurred_run_anyway), program.getName()))
				.setPositiveButton(R.string.run, (d, which) -> onRunAnyway(d, which))
				.setNegativeButton(R.string.abort, (d, which) -> onAbort(d, which))
				.setOnCancelListener(d -> onAbortDismiss(d))
				.show();
			else 
				onLoaded();
		}
	}
	
	@Override
	protected Integer doInBackground(String... _none)
	{
		List<String> files;
		// A directory location loads every compiled file found there; any other location is itself the
		// single file.
		if (program.isDirectoryLocation())
			files = SourceFiles.findCompiledFiles(program.getSummary());
		else
		{
			files = new LinkedList<>();
			files.add(program.getSummary());
		}
		
		for(String f:files)
		{
			// A nonzero status ends the loop, so later files are never attempted.
			int status = host.getHost().getDatabase().ensureLoaded(f, AppSettings.prologOptions.loadMode);
			if (status != 0)
			{
				failedModule = f;
				return status;
			}
		}
		return 0;
	}
}
