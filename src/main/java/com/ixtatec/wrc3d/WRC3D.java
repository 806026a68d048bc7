/*
 * Acts as the MIDlet entry point and puts VservManager in front of the game. Until
 * VservManager.startMainApp is true, startApp hands control to VservManager.showAtStart; after
 * that it starts or resumes the GameCanvas loop. A failure while starting falls back to
 * VservManager.showAtEnd. run() first retries pending score uploads, then performs the one Actor
 * request selected by mainApp.frameBusy, reports the outcome through GameCanvas callbacks and sets
 * frameBusy back to -1. constructorMainApp must create mainApp before any other method, since they
 * use it without a null check.
 */
package com.ixtatec.wrc3d;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

import unnamed.Actor;
import unnamed.GameCanvas;

public class WRC3D extends MIDlet implements Runnable
{
	/**
	 * Makes loadNickname act once per constructorMainApp call, which resets it to false.
	 */
	private boolean nicknameLoaded = false;
	
	GameCanvas mainApp;	
	
	/**
	 * Tells startMainApp whether this is the first start (startLoop) or a resume (showNotify).
	 */
	private boolean started = false;		
	/**
	 * Shared by startApp and the failure path of startMainApp; each builds a fresh table before
	 * handing it to VservManager.
	 */
	static Hashtable configHashTable;
	static MIDlet vservMidlet;
	
	/**
	 * Each flag is set before its VservManager call and is not cleared here, so showAtStart and
	 * showAtEnd each run at most once while the class stays loaded.
	 */
	static boolean isStartInstanceRunning = false;
	static boolean isEndInstanceRunning = false;
	public final void setLanguage(String language)
	{
		Actor.initApp(this, language);
	}

	protected void destroyApp(boolean u) 
	{	
		mainApp.tick();
		return;
	}
	
	
	/**
	 * Reached only through pauseApp, after the VservManager gate has opened.
	 */
	protected void pauseMainApp() { mainApp.hideNotify(); }		
	protected void startMainApp() {
		// Any Error or Exception thrown while starting or resuming the loop ends in showAtEnd;
		// isEndInstanceRunning makes a second failure return at once.
		try 
		{		
					if (!started) {					
							started = true;															
							mainApp.startLoop();													
					} else {					
							mainApp.showNotify();				
					}
		} 
		catch(Error error) 
		{
			vservMidlet = this;
			if(isEndInstanceRunning)
			return;
			
			isEndInstanceRunning = true;		
			
			configHashTable = new Hashtable();
			configHashTable.put("staticAdOnlyOnFailure", "false");
			configHashTable.put("zoneId", "73a3d487"); 
			configHashTable.put("viewMandatory", "true");
			configHashTable.put("staticAdResource","Your_Resource_Name.Extention"); 
			configHashTable.put("supportedScreens","352x288|300x250|216x162|168x126|120x90");			
			configHashTable.put("staticAdPosition", "0");
			configHashTable.put("staticAdTemplate", "staticAd_end.txt");		
			configHashTable.put("showAds", "true");
			new VservManager(vservMidlet,configHashTable).showAtEnd();
		} 
		catch(Exception error) 
		{
			vservMidlet = this;
			if(isEndInstanceRunning)
			return;
			
			isEndInstanceRunning = true;		
			configHashTable = new Hashtable();
			configHashTable.put("staticAdOnlyOnFailure", "false");
			configHashTable.put("zoneId", "73a3d487"); 
			configHashTable.put("viewMandatory", "true");
			configHashTable.put("staticAdResource","Your_Resource_Name.Extention"); 
			configHashTable.put("supportedScreens","352x288|300x250|216x162|168x126|120x90");			
			configHashTable.put("staticAdPosition", "0");
			configHashTable.put("staticAdTemplate", "staticAd_end.txt");	
			configHashTable.put("showAds", "true");
			new VservManager(vservMidlet,configHashTable).showAtEnd();
		}		
	}
	
	/**
	 * Closes the output stream, then the input stream, then the connection; null arguments are
	 * skipped, so it also works after a partial open. Each close swallows its own exception, so
	 * one failing close does not stop the rest.
	 */
	private void closeConnection(HttpConnection hc, DataOutputStream dos, DataInputStream dis) 
	{
		if (dos != null) {
			try 
			{
				dos.close();
			} catch (Exception ignore) 
			{
			}
		}
		if (dis != null) {
			try 
			{
				dis.close();
			} catch (Exception ignore) 
			{
			}
		}
		if (hc != null) {
			try 
			{
				hc.close();			
			} catch (Exception ignore) 
			{
			}
		}
	}
	
	/**
	 * A positive lookup code marks the name as checked and returns the text; an exception is
	 * caught and yields null, the same as a failing code other than -40.
	 */
	public final String getNickname()
	{
		try 
		{
			StringBuffer responseBuffer = new StringBuffer();			
			int resp = Actor.lookupUserProperty("nickname", responseBuffer);
			if (resp > 0)
			{
				mainApp.nameChecked = true;
				return responseBuffer.toString();				
			}	 
			// -40 is handled apart from other failures: it yields an empty name and clears
			// nameChecked, while other non-positive codes and exceptions return null.
			if (resp == -40) 
			{
				mainApp.nameChecked = false;
				return "";				
			}
			else return null;				
		} 
		catch (Exception e) { }
		return null;
	}
	
	/**
	 * Copies the server nickname into the player record only when it differs from playerName. The
	 * first loop zeroes all 15 slots, so a shorter name leaves the remaining slots at 0; for
	 * example, "Ann" fills slots 0 to 2 and leaves slots 3 to 14 empty.
	 */
	private void loadNickname()
	{
		if (!nicknameLoaded)
		{
			nicknameLoaded = true;
			StringBuffer responseBuffer = new StringBuffer();			
			int resp = Actor.lookupUserProperty("nickname", responseBuffer);					
			if (resp > 0  &&  !responseBuffer.toString().equals(mainApp.playerName))
			{
				mainApp.playerName = responseBuffer.toString();
				for (int i = 0; i < 15; i++) mainApp.player.charBuffer[i] = 0;
				for (int i = 0; i < mainApp.playerName.length(); i++) 
				{
					mainApp.player.charBuffer[i] = mainApp.playerName.charAt(i);
					mainApp.player.save();
				}									
			}			
		} 			
	}
	
	/**
	 * Demo mode holds only when UNITYDEMOMODE is exactly "Y"; in demo mode both OPERATORCOMMUNITY
	 * and UNITYDEPLOYED are ignored.
	 */
	public final void readAppProperties()
	{
		String quality = getAppProperty("UNITYDEPLOYED");		
		boolean demoMode = ((getAppProperty("UNITYDEMOMODE") != null));
		if (demoMode) demoMode = getAppProperty("UNITYDEMOMODE").equals("Y");
		// Spr or Cng mode sets finished2 and turns saving off. Ipc mode disables the end flag,
		// enables saving, forces English and initialises record names. Any other mode sets
		// finished2 and turns saving off. With no community property, or in demo mode, saveEnabled
		// is left unchanged.
		if (getAppProperty("OPERATORCOMMUNITY") != null  &&  !demoMode)
		{
			mainApp.setMode(getAppProperty("OPERATORCOMMUNITY"));
			if (mainApp.isSprMode() || mainApp.isIpcMode() || mainApp.isCngMode())
			{
				if (mainApp.isSprMode() || mainApp.isCngMode()) 
				{
					mainApp.finished2 = true;
					mainApp.saveEnabled = false;
				} 
				else 
				{
					mainApp.endAdDisabled = true;					
					mainApp.saveEnabled = true;
					setLanguage("en");
					mainApp.initRecordNames();
				}
			}
			else
			{
				mainApp.finished2 = true;	
				mainApp.saveEnabled = false;				
			}
		}
		else
		{
			mainApp.finished2 = true;				
			mainApp.endAdDisabled = false;
		}
			
		if (quality != null  &&  !demoMode)
		{
			try 
			{
				// The value is read as bit flags: "3" enables both allowTransition and canScroll,
				// "2" enables only canScroll and "0" leaves both false. A non-numeric value keeps
				// their previous values and turns saving off.
				int q = (Integer.parseInt(quality));
				mainApp.allowTransition = false;
				mainApp.canScroll = false;
				if ((q & 1) > 0) mainApp.allowTransition = true;
				if ((q & 2) > 0) mainApp.canScroll = true;
				return;		
			} 
			catch (NumberFormatException nfe)
			{ 				
				mainApp.saveEnabled = false;
			}						
		}			
	}

	/** Sends the uploads that failed before; the profile is saved even when neither succeeds. */
	public final void sendPendingRequests()
	{
		// Bit 1 of the upload flags stays set until addHighScore reports success, so a failed
		// attempt is retried on the next run.
		if ((mainApp.player.colorRed & 1) > 0)
		{
			StringBuffer responseBuffer = new StringBuffer();
			// Bit 1 resends bodyColor with no name. Bit 2 resends alongDist with the record name
			// indexed by accumulatedBytes. For example, with colorRed at 3, if the first upload
			// succeeds and the second fails, colorRed becomes 2.
			int resp = Actor.addHighScore(mainApp.player.bodyColor, null, null, responseBuffer);
			if (resp > 0) mainApp.player.colorRed &= ~1;
		}
					
		if ((mainApp.player.colorRed & 2) > 0)
		{
			StringBuffer responseBuffer = new StringBuffer();
			int resp = Actor.addHighScore(mainApp.player.alongDist, mainApp.recordNames[mainApp.player.accumulatedBytes], null, responseBuffer);
			if (resp > 0) mainApp.player.colorRed &= ~2;
		}			
		
		mainApp.player.save();
	}

	/**
	 * An exception thrown by any branch is swallowed, so the caller sees only the callback made
	 * before it, if any.
	 */
	public void run() 
	{		
		
		try 
		{
			sendPendingRequests();

			// frameBusy selects the background job; when the job finishes, normally or with an
			// exception, it is reset to -1 below.
			switch(mainApp.frameBusy)
			{					
				case 3:
				{			
					// The nickname is synced before the score list is fetched; clearing
					// actionPending lets the UI know the request is under way.
					loadNickname();
					mainApp.actionPending = false;					
					
					DataInputStream dis = Actor.getHighScore(0, mainApp.delay, null);

					boolean error = false;					
					if (dis != null) 
					{						
						// m is the entry count capped at mainApp.delay; for example, with delay 10
						// and 25 entries, 10 rows are copied. If readEntries fails, m stays 0 and
						// every row gets placeholder values.
						int m = 0;
						Actor response = new Actor(false, false, false);					
						int resp = response.readEntries(dis);
						if (resp > -1)
						{
							m = response.entryCount;
							if (m > mainApp.delay) m = mainApp.delay;
						}						
						mainApp.resetCounter = m;
						
						mainApp.selectedId = response.childCount;
						// Rows past m get a null label, time 0 and id i+1, so the ids in unfilled
						// rows run consecutively.
						for (int i = 0; i < mainApp.delay; i++)
						{
							if (i < m)
							{
								mainApp.ids[i] = response.buffer[i];
								mainApp.times[i] = response.lookup[i];
								if (response.names[i] != null) mainApp.menuLabels[i] = response.names[i];
								else mainApp.menuLabels[i] = null;
								
							}
							else
							{
								mainApp.menuLabels[i] = null;
								mainApp.times[i] = 0;									
								mainApp.ids[i] = (i + 1);									
							}
						}					
					}
					else error = true;
	
					// A null stream means the fetch failed, and enterMenu(false) is called.
					if (error) mainApp.enterMenu(false);
					else mainApp.enterMenu(true);										
					break;
				}				
				case 5:
				{
					HttpConnection hc = null;
					DataOutputStream dos = null;
					DataInputStream dis = null;
					try
					{
						// Posts the request name with an empty argument. The reply is a status
						// int, then, when the status is positive, an entry count followed by that
						// many UTF key/value pairs.
						hc = Actor.openEntryConnection();
						dos = Actor.openPostStream(hc, 1);
						dos.writeUTF("M7GetUserStats"); 
						dos.writeUTF("");
						dis = Actor.readResponseStream(hc);
						if (dis.readInt() > 0)
						{
							int nEntries = dis.readInt();
							// A negative count throws, which ends in setRunState(false, true), the
							// same as a network or parse error.
							if (nEntries < 0) throw new IOException("Invalid entry count");
							Hashtable ht= new Hashtable(); 							
							for (int j = 0; j < nEntries; j++)
							{
							    String key 	= dis.readUTF();
							    String value= dis.readUTF();
							    ht.put(key, value);							    
							}
							// An empty table calls setRunState(false, false), and a filled one
							// calls setRunState(true, false).
							if (ht.size() != 0)
							{	
								String avScore = (ht.get("avgScore") == null) ? "" : String.valueOf(ht.get("avgScore"));
					            String bestRank = (ht.get("bestRank") == null) ? ("-1") : (String)ht.get("bestRank");
					            String played = (ht.get("gamesPlayed") == null) ? "" : (String)ht.get("gamesPlayed");
					            String notDone = (ht.get("notCompleted") == null) ? "" : (String)ht.get("notCompleted");
					            String last = (ht.get("lastPlay") == null) ? "" : (String)ht.get("lastPlay");
					            String best = (ht.get("highScore") == null) ? "" : String.valueOf(ht.get("highScore"));							    																		    																				
								mainApp.setRunState(true, false);
							}
							else
								mainApp.setRunState(false, false);
						}
						else mainApp.setRunState(false, false);
					}
					catch (Exception exp) { mainApp.setRunState(false, true); }
					finally { closeConnection(hc, dos, dis); }
					break;
				}				
				case 6:
				{
					// actionPending is false only while the lookup runs; the raw code goes to
					// setPlayerName so it can tell failure cases apart.
					mainApp.actionPending = false;
					StringBuffer responseBuffer = new StringBuffer();			
					int resp = Actor.lookupUserProperty("nickname", responseBuffer);	
					mainApp.actionPending = true;
					if (resp > 0) 
					{
						mainApp.setPlayerName(responseBuffer.toString(), resp);
					}
					else mainApp.setPlayerName(null, resp);										
					break;
				}
				case 7:
				{
					mainApp.actionPending = false;
					DataInputStream dis = Actor.getHighScore(0, mainApp.delay, mainApp.confirmText);
					if (dis != null) 
					{							
						int m = 0;
						Actor response = new Actor(false, false, false);
						int resp = response.readEntries(dis);						
						if (resp > -1)
						{
							m = response.entryCount;
							if (m > mainApp.delay) m = mainApp.delay;
						}
						
						mainApp.resetCounter = m;
						mainApp.selectedId = response.childCount;
						for (int i = 0; i < mainApp.delay; i++)
						{
							if (i < m)
							{
								mainApp.ids[i] = response.buffer[i];
								mainApp.times[i] = response.lookup[i];
								if (response.names[i] != null) mainApp.menuLabels[i] = response.names[i];
								else mainApp.menuLabels[i] = null;
								
							}
							else
							{
								mainApp.menuLabels[i] = null;
								mainApp.times[i] = 0;									
								mainApp.ids[i] = (i + 1);									
							}
						}					
						mainApp.leaveMenu(true);														
					}	
					else mainApp.leaveMenu(false);					
					break;				
				}				
				case 8:
				{
					// Overwrites the nickname with the fixed text "UNKNOWN"; onUsernameReset
					// receives the result code either way.
					int resp = Actor.setUserProperty("nickname", "UNKNOWN");
					mainApp.onUsernameReset(resp);
					break;
				}
				case 9: 
				{					
					StringBuffer responseBuffer = new StringBuffer();					
					// A code of zero counts as a result here, unlike the positive-only checks
					// elsewhere; any negative code shows (-1, null).
					int resp = Actor.addHighScore(mainApp.pendingValue, mainApp.messageText, null, responseBuffer);
					if (resp >= 0) mainApp.showText(resp, responseBuffer.toString());
					else mainApp.showText(-1, null);
					break;
				}	
				case 2: 
				{
					// The code from rateGame is passed directly to setLevelName with no check.
					int value = Actor.rateGame(mainApp.pendingValue, null);
					mainApp.setLevelName(value);
					break ;
				}
				case 0: // Save player name
				{
					
					// The name is trimmed before upload, and requestExtra is sent only in Cng or
					// Spr mode. On success the trimmed name replaces playerName; on failure the
					// response text is shown with the error flag set.
					String uploadName = mainApp.playerName;
					String uploadValue = mainApp.requestExtra;
					StringBuffer responseBuffer = new StringBuffer();
					uploadName = uploadName.trim();					
					int resp;
					if (mainApp.isCngMode() || mainApp.isSprMode()) resp = Actor.registerUser(uploadName, uploadValue, responseBuffer);
					else resp = Actor.registerUser(uploadName, null, responseBuffer);					
					if (resp > 0) 
					{										
						mainApp.showDialog(responseBuffer.toString(), false);
						mainApp.playerName = uploadName;
						mainApp.hasName = true;
					}	
					else		
					{
						String newAlert = new String(responseBuffer.toString());
						mainApp.showDialog(newAlert, true);	
					}
					break;	
				}
				case 1: 
				{								
					StringBuffer responseBuffer = new StringBuffer();
					int resp = Actor.addHighScore(mainApp.pendingValue, mainApp.messageText, null, responseBuffer);
					if (resp >= 0) mainApp.showText(resp, responseBuffer.toString());
					else mainApp.showText(-1, null);
					
					break;
				}

			} 
		} 
		catch (Exception wrc3d) 
		{
		} 
		// Runs after every branch and after any swallowed exception, so frameBusy ends at -1 and
		// the next job can be selected.
		try { mainApp.frameBusy = -1; } 
		catch (Exception wrc3d) { }
	}
	
	/**
	 * Before VservManager opens the gate, the game loop has not started, so there is nothing to
	 * pause.
	 */
	protected void pauseApp() 
	{  
		if(!VservManager.startMainApp)
		return;
		
		pauseMainApp();
	}
	
	/**
	 * Replaces the canvas and clears the start and nickname flags, so the next startMainApp calls
	 * startLoop again.
	 */
	public void constructorMainApp()
	{
		nicknameLoaded = false;
		started = false;
		mainApp = new GameCanvas(this);		
		started = false;
	}
	
	/**
	 * Each call after the gate opens goes to startMainApp; before that, only the first call builds
	 * the start settings and shows the start screen.
	 */
	protected void startApp() 
	{
		if(VservManager.startMainApp)
		{
			startMainApp();
		}
		else
		{
			if(isStartInstanceRunning)
			return;
	
			isStartInstanceRunning = true;
			configHashTable = new Hashtable();
			configHashTable.put("staticAdOnlyOnFailure", "false");
			configHashTable.put("staticAdTemplate", "staticAd_start.txt");
			configHashTable.put("zoneId", "73a3d487"); 
			configHashTable.put("viewMandatory", "true");
			configHashTable.put("staticAdPosition", "0"); 
			configHashTable.put("staticAdResource","Your_Resource_Name.Extention"); 
			configHashTable.put("supportedScreens","352x288|300x250|216x162|168x126|120x90");
			configHashTable.put("showAds", "true");
			new VservManager(this,configHashTable).showAtStart();
		}		
	}
}
