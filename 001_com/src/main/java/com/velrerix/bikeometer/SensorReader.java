/*
 * Runs a background loop that talks to a wheel sensor over serial port COM0 at 19200 baud, parses
 * the text lines it sends, and writes speed, distance, time and average figures into
 * BikeOMeter.tracker. connect opens the port and announces BS_READY. run reconnects when needed,
 * polls input every 120 ms, answers each line with JOK or JERROR, and feeds each computed speed
 * through a four-value moving average. disconnect sends BS_STOP and clears running, which ends the
 * loop; while flushing is set, the loop discards input instead of parsing it.
 */
package com.velrerix.bikeometer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;

public class SensorReader implements Runnable  {

	/**
	 * 1 while opening, 2 once open, -1 after an open failure or a JERROR line from the device.
	 */
	private int connectState;
	private boolean running;
	boolean connected;
	boolean flushing;
	boolean ready=false;
	boolean idle=false; 
	private String deviceId="";
    private CommConnection con;
    private InputStream input;
    private OutputStream output;
    Thread t=null;
    // Metres per sensor count, taken from the stored settings
	private float scaleFactor=0.0f;
	    
	public SensorReader()
    {
		running=true;
		flushing=false;
		idle=true;
		connected=false;
	}
	/**
	 * On an IOException, ready becomes false and connected stays false, so run retries on its next
	 * pass.
	 */
	public void connect() 
	{
	    try
	    {
	    	connectState=1;
	    	con=(CommConnection) Connector.open("comm:COM0;baudrate=19200;autorts=off;autocts=off");
		    input=con.openInputStream();
		    output=con.openOutputStream();
		    output.write("BS_READY\n".getBytes());
			output.flush();
			connected=true;
			connectState=2;
			ready=true;
	    }
	    catch(IOException ioe)  
	    { 
	    	connectState=-1;
			ready=false;
	    }
	}
	/**
	 * Makes one connection attempt when not connected, so calling it may block while the port
	 * opens.
	 */
	public boolean isConnected() 
	{
		if(!connected)
		{
			connect();
		}		
		return ready && connected;
	}
	/**
	 * BS_STOP is written only when connected. The streams and connection are closed regardless,
	 * each close ignoring its own failure, and running becomes false so run's loop stops after its
	 * current pass.
	 */
	public void disconnect()
	{
		try
		{
			if(connected)
			{
				output.write("BS_STOP\n".getBytes());
				output.flush();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				connected=false;
				running=false;
				try{output.close();}catch(Exception er){}
				try{input.close();}catch(Exception er){}
				try{con.close();}catch(Exception er){}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
    public void run() 
    {
     	// Collects raw text across reads, since a line may arrive split between polls.
     	StringBuffer bufferred = new StringBuffer(50);
		int available=0;
		int[] dataParam=new int[2];
		int errors=0;
		long lastReceivedTime=0;
		float pauseTime=0.0f;
		String dataLine="";
		byte[] r=new byte[256];
		int read=0;
		float avg1=0.0f;
		float avg2=0.0f;
		float avg3=0.0f;
		float avg4=0.0f;
		float averagesSpeed=0;
		float tempSpeed=0;
		int tagType=0;
		while(running)
		{
			try
			{
				if(!connected)
				{
					connect();
				}
				// averagesSpeed is -20 when no new speed was produced. A value of 0 or more is
				// shifted into the four-slot window and samples[0] becomes the mean (12, 10, 8, 6
				// gives 9); samples[2] and partialDistance are raised to it if lower.
				if(averagesSpeed>=0)
				{
					avg4=avg3;
					avg3=avg2;
					avg2=avg1;
					avg1=averagesSpeed;
					BikeOMeter.tracker.samples[0]=(avg1+avg2+avg3+avg4)/4;
			    	if(BikeOMeter.tracker.samples[2]<BikeOMeter.tracker.samples[0])
			    	{
			    		BikeOMeter.tracker.samples[2]=BikeOMeter.tracker.samples[0];						
                    }
				    if(BikeOMeter.tracker.partialDistance<BikeOMeter.tracker.samples[0])
				    {
					    BikeOMeter.tracker.partialDistance=BikeOMeter.tracker.samples[0];						
					}
				    averagesSpeed=-20.0f;              				
				}  
                if(connected && !flushing )
				{
				    idle=false;
				    Thread.sleep(120);
					if(input.available()>0)
					{
						ready=true;
						available=Math.min(input.available(), r.length);
						read=input.read(r,0, available);
						bufferred.append(new String(r,0, read)); 
						dataLine=bufferred.toString();
						// Lines end with a carriage return. Each complete line is handled, then
						// removed from the buffer with its terminator, and a trailing partial line
						// waits for the next read.
						int lineEnd=dataLine.indexOf('\r');
						while(lineEnd>-1)
						{   
                            Thread.yield();
							dataLine=dataLine.substring(0, lineEnd);
							String logIt= dataLine+ " -> ";
						    if (dataLine.startsWith("T_")) 
							{
								tagType=1;
								dataLine=dataLine.substring(2);
							} 
							else if(dataLine.startsWith("S_"))
							{
								tagType=2;
								dataLine=dataLine.substring(2);
							}
							else if(dataLine.startsWith("ID_")) 
							{
								tagType=3;
								deviceId=dataLine.substring(3);
							}
						    else if(dataLine.startsWith("JOK")) 
							{
								tagType=5;
							}
						    else if(dataLine.startsWith("JERROR")) 
							{
								tagType=4;
							}
							else
							{
								tagType=-1;	
							}
							switch(tagType)
							{
							  case 1:
							  case 2:
								     int data=0;
								     errors=0;
									 dataParam[data]=0;
									 dataParam[1]=0;									
									 // The fields after the prefix are uppercase hexadecimal,
									 // separated by a comma: for "T_1A,3E8", dataParam becomes 26
									 // and 1000.
									 for (int i = 0, n=dataLine.length(); i < n; i++)
									 {
										char c = dataLine.charAt(i);
										if(c==',')
										{
											data=1;
											continue;
										}
											else
										 dataParam[data] = dataParam[data] * 16 + (c >= 'A' ? (c - 'A' + 10) : (c - '0'));										
								     }
									 // Only a non-zero second field produces values. Sub-second
									 // time is carried in pauseMillis and counts in
									 // tracker.averageSpeed. With 1000 ms, 26 counts and nothing
									 // carried, duration is 1, basedistance is 26, the rate is 26
									 // per second, and both carries end at 0.
									 if(dataParam[1]>0)
									 {
										long duration=(dataParam[1]+BikeOMeter.tracker.pauseMillis)/1000;
										if(duration > 0)
										{																					
										    tempSpeed=-20.0f;
										    long timeinterval=(dataParam[1]+BikeOMeter.tracker.pauseMillis)%1000;
										    float basedistance=(float)((dataParam[1]-timeinterval)*dataParam[0])/dataParam[1];											
										    float averagedSpeed=(BikeOMeter.tracker.averageSpeed+basedistance)/duration;
										    BikeOMeter.tracker.pauseMillis=timeinterval;
										    BikeOMeter.tracker.averageSpeed=dataParam[0]-basedistance;
										    // Multiplying by 3.6 turns metres per second into
										    // kilometres per hour.
										    tempSpeed=averagedSpeed*scaleFactor*3.6f;
										    // A jump of 50 or more over the shown speed clears
										    // both carries and limits the new value to the shown
										    // speed plus 50. Duration is set to -10 so the totals
										    // below are skipped for this line.
										    if(tempSpeed-BikeOMeter.tracker.samples[0]>=50)										    
										    {
										         BikeOMeter.tracker.pauseMillis=0;
										         BikeOMeter.tracker.averageSpeed=0.0f;
										         tempSpeed=-20.0f;
										         tempSpeed=BikeOMeter.tracker.samples[0]+50;
										         duration=-10;
										    }
										    averagesSpeed=tempSpeed;
										}
										else
										{
											// Under one second in total, time and counts carry to
											// the next line; duration 0 still updates the totals
											// below.
											BikeOMeter.tracker.pauseMillis+=dataParam[1]; 
											BikeOMeter.tracker.averageSpeed+=dataParam[0];
										}												
										if(duration >= 0)
										{	
											BikeOMeter.tracker.lastTimeMillis+=dataParam[0];    
											BikeOMeter.tracker.elapsedMillis+=dataParam[1];  
											BikeOMeter.tracker.idleMillis+=dataParam[0];
											BikeOMeter.tracker.movingMillis+=BikeOMeter.tracker.weightedSpeed+dataParam[1];
											// Reads the short at dataStore field (first byte of
											// field 15)+3 and divides it by 1000; a stored 2100
											// gives 2.1.
											scaleFactor=((short[])BikeOMeter.dataStore.fields[((byte[]) BikeOMeter.dataStore.fields[15])[0]+3])[0];
                                            scaleFactor=((float)scaleFactor)/1000.0f;
										    // samples[3] is lastSpeed plus the counted metres
										    // divided by 1000, and samples[1] is lastDistance plus
										    // elapsed seconds. samples[4] is their ratio per hour:
										    // 5 over 1800 s gives 10.
										    BikeOMeter.tracker.samples[3]=(float)(BikeOMeter.tracker.lastSpeed+(BikeOMeter.tracker.lastTimeMillis*scaleFactor)/1000.0f);
											BikeOMeter.tracker.distance=(float)(BikeOMeter.tracker.weightedDistance+(BikeOMeter.tracker.idleMillis*scaleFactor)/1000.0f);
											BikeOMeter.tracker.samples[1]=BikeOMeter.tracker.lastDistance+BikeOMeter.tracker.elapsedMillis/1000.0f;
											BikeOMeter.tracker.samples[4]=BikeOMeter.tracker.samples[3]/(BikeOMeter.tracker.samples[1]/3600);	
										}									
									 }									
									 output.write("JOK\n".getBytes());
									 output.flush();
								break;
							  case 3:
								     errors=0;							
									 output.write("JOK\n".getBytes());
									 output.flush();
								break;
							    case 5:
								     errors=0;
								break;
							    case 4:
								     connectState=-1;
								break;
                                default:
									 output.write("JERROR\n".getBytes());
									 output.flush();
									 // Three unknown lines in a row discard pending input and
									 // restart with BS_READY. Any T_, S_, ID_ or JOK line resets
									 // the count.
									 errors++;
									 if(errors>=3)
									 {
									  	 input.skip(input.available());
										 output.write("BS_READY\n".getBytes());
										 output.flush();
										 errors=0;
									 }
								break;
							}
							bufferred.delete(0, lineEnd+1);
							dataLine=bufferred.toString();
                            lineEnd=dataLine.indexOf('\r');
                            lastReceivedTime=System.currentTimeMillis();
						}
					}
					else if(lastReceivedTime==0)
					{
					}
					else if(System.currentTimeMillis()-lastReceivedTime>=4000 )
					{
						// Once data has been seen, 4 s of silence drops the speed to 0 and resends
						// BS_READY. The timer restarts, so this repeats every 4 s until data
						// returns.
						averagesSpeed=0.0f;
						ready=false;
						output.write("BS_READY\n".getBytes());
						ready=true;
						output.flush();
						errors=0;
						lastReceivedTime=System.currentTimeMillis();
					}
				}
				else
				{
					// When not connected or while flushing, the loop waits 500 ms and clears the
					// window so the average restarts from zero. While flushing, any pending input
					// is skipped and answered with JERROR.
					idle=true;
					Thread.sleep(500);
					avg1=0.0f;
					avg2=0.0f;
					avg3=0.0f;
					avg4=0.0f;
					averagesSpeed=0;
			        if(connected && flushing)
					{
						if(input.available()>0)
						{
						  input.skip(input.available());
						 
						  output.write("JERROR\n".getBytes());
						  output.flush();
						}
					}
				}
			}
			catch(IOException ioe) 
			{
				// An I/O failure closes everything and clears connected so the next pass
				// reconnects. It then tries changeState(3, 73), and if that returns false,
				// changeState(4, 73).
				connected=false;
				ready=false;
				averagesSpeed=0.0f;
				try{output.close();}catch(Exception ax){}
				  try{input.close();}catch(Exception bx){}
				  try{con.close();}catch(Exception cx){}
				  if(!BikeOMeter.mainScreen.changeState((short)3,(short)73))
					   BikeOMeter.mainScreen.changeState((short)4,(short)73);
			}
			catch(Exception ioe) 
			{
				// Other exceptions reset the connection the same way but leave the main screen
				// state unchanged.
				connected=false;
				ready=false;
				averagesSpeed=0.0f;
				try{output.close();}catch(Exception ax){}
				  try{input.close();}catch(Exception bx){}
				  try{con.close();}catch(Exception cx){}
			}
		}
    }
}
