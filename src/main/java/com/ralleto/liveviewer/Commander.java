/*
 * Runs a worker thread that takes Command objects from the head of a Vector filled by addCommand,
 * polling every 500 ms while the Vector is empty. Only UPDATEDIO does work: it waits about 3.5
 * seconds, clears server.isDoClicked and queues itself again, so one such command keeps cycling
 * until close. setRemoteServer must be called first, because that case reads server.
 */
package com.ralleto.liveviewer;

import java.util.Vector;

public class Commander extends Thread{
	private Vector<Command> queue = new Vector<Command>();
	private RemoteServer server;
	private boolean running;
	
	protected Commander(String serverId) {
	}
	
	public void setRemoteServer(RemoteServer server) {
		this.server = server;
	}
	
	public void addCommand(Command command) {
		queue.addElement(command);
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public void close() {		
		// Takes effect only the next time run tests running, after any sleep already in progress.
		running = false;		
	}
	
	public void run() {
		running = true;
		int sleeptime=0;
		
		while (running) {
			if (queue.isEmpty()) {
				try {
					sleep(500);
				} catch (InterruptedException e) {
				}
				continue;
			}
			Command command = queue.elementAt(0);
			if (command == null) {
				continue;
			}
			queue.removeElementAt(0);
			switch (command.getControl()) {
			case Command.QUERY_PRESET:
				break;
			case Command.PRESET_GO:					
				break;
				case Command.UPDATEDIO:
				try {
					sleep(3000);
					if (server.isDoClicked) {
						server.isDoClicked = false;
						sleeptime = 0;
					}
					if (sleeptime > 1000)
						sleeptime = 0;
					sleep(501);
					sleeptime += 501;
					// re-queue so the DIO update keeps repeating
					addCommand(command);
				} catch (Exception e) {
					System.out.println("<Error> [Commander.run()] [Exception ex] msg=" + e);
					e.printStackTrace();
				} catch (OutOfMemoryError ee) {
					System.gc();
					System.out.println("<Error>  [Commander.run()] [OutOfMemoryError ex] msg=" + ee);
				}
					break;
			default:
				break;
			}
		}
		running = false;
	}
}
