/*
 * Lists and downloads files from a HyperDeck over FTP using Apache Commons Net. Each public
 * operation opens its own FTPClient and disconnects it in a finally block, so no connection state
 * is shared between calls. Each connection uses 4-second timeouts, UTF-8, the fixed credentials,
 * passive mode and binary transfers. listFiles walks the top-level directories and collects files
 * whose names fully match the configured regex, recording each directory as the file's path.
 * downloadFile takes such a HyperDeckFile, changes to its path, streams it to the local
 * destination and reports start, progress, success or failure through the callback.
 */
package fr.sollafen.blackmagic;

import fr.sollafen.hippsystems.HSCallBack;
import fr.sollafen.hippsystems.HSCallBackResponseBase;
import fr.fenvavio.common.Tools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.Util;

public class HyperDeckStudioFTPClient {

	/**
	 * Connection target; the constructor overwrites both defaults.
	 */
	String _ip="192.168.10.10";
	int _port=FTP.DEFAULT_PORT;
	/**
	 * Fixed credentials sent on every login by both operations.
	 */
	private String _user="anonymous";
	private String _pass="anonymous";
	/**
	 * Either a directory, in which case the remote file name is appended to it, or a full local
	 * file path used as is.
	 */
	private String _localDestination="";
	/**
	 * Applied with Matcher.matches, so it must cover the whole file name; ".*" accepts every name.
	 */
	String _filesToDownloadRegex="";
	

	/**
	 * Only stores settings; no connection is made until listFiles or downloadFile is called.
	 */
	public HyperDeckStudioFTPClient(String ip,int port,String localDestination,String filesToDownloadRegex) throws SocketException, UnknownHostException {


		this._ip = ip;
		this._port = port;
		this._localDestination = localDestination;
		this._filesToDownloadRegex = filesToDownloadRegex;

		

	}


	/**
	 * Manual check: lists every file on the host given as first argument (optional port as second)
	 * with the match-all regex and prints each name.
	 */
	public static void main(String[] args) throws IOException {
		System.out.println("start");

		// Host and port from the arguments, by default the HyperDeck's address.
		String host=args.length>0?args[0]:"192.168.10.11";
		int port=args.length>1?Integer.parseInt(args[1]):FTP.DEFAULT_PORT;
		HyperDeckStudioFTPClient hdfc=new HyperDeckStudioFTPClient(host,port,"./",".*");

		for(HyperDeckFile f:hdfc.listFiles())
		{
			System.out.println("->"+f.getName()+"<-");
			
		}
		
		
		
		
		System.out.println("done");

	}





	/**
	 * Only read and written through its accessors; neither FTP operation updates it.
	 */
	private long donwloadedFileTimestamp=0;


	/**
	 * Returns an empty list when no directory holds a matching file; connection or login failures
	 * propagate as IOException after the finally block disconnects.
	 */
	public  List<HyperDeckFile> listFiles() throws IOException {
		List<HyperDeckFile > retour = new ArrayList<HyperDeckFile>();






		FTPClient ftpClient = new FTPClient();
		try {


			
			ftpClient.setConnectTimeout(4000);
			ftpClient.setDataTimeout(Duration.ofSeconds(4));
			ftpClient.setControlEncoding("UTF-8");
			
			ftpClient.setCharset(StandardCharsets.UTF_8);
			
			ftpClient.connect(_ip,_port);
			ftpClient.setControlEncoding("UTF-8");
			ftpClient.setCharset(StandardCharsets.UTF_8);
			// Set after connect because the socket timeout applies to the already open control
			// socket.
			ftpClient.setSoTimeout(4000);
			if(!ftpClient.login(_user, _pass))
			{
				throw new IOException("Login refused by "+_ip+": "+ftpClient.getReplyString());
			}
			// Commons Net resets the data connection mode on connect, so passive mode must be
			// chosen after connecting.
			ftpClient.enterLocalPassiveMode();
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);


			Pattern p=Pattern.compile(_filesToDownloadRegex);


			// Only one level is searched: files in the root are not listed and subdirectories of
			// these directories are not visited.
			for (FTPFile d: ftpClient.listDirectories()) {

				
				// A directory that cannot be entered is reported and skipped; the loop continues
				// with the next one.
				if(!ftpClient.changeWorkingDirectory(d.getName()))		
				{
					System.err.println("Can't change to dir "+d.getName());
				}
				else
				{
					FTPFile[] list=ftpClient.listFiles();				
					for(FTPFile f:list)
					{
						Matcher m = p.matcher(f.getName());	
						
						// Hidden entries are dropped even when the regex matches, so "._clip.mov"
						// is skipped under ".*".
						if(m.matches() && !f.getName().startsWith("."))
						{
							HyperDeckFile hdf=new HyperDeckFile();
							hdf.setHyperDeckAddress(_ip);
							hdf.setName(f.getName());
							hdf.setSize(f.getSize());
							hdf.setPath(d.getName());
							retour.add(hdf);
						}
					}					
					// Returns to the parent so the next relative directory name resolves from the
					// same place.
					ftpClient.changeToParentDirectory();
				}			


			}	




		}  finally {
			try {
				// Cleanup errors are only printed, so they do not replace an exception already
				// leaving the try block.
				if (ftpClient.isConnected()) {
					ftpClient.logout();
					ftpClient.disconnect();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}


		return retour;
	}


	/**
	 * Uses a 4096-byte read buffer.
	 */
	public void downloadFile(HyperDeckFile file,HSCallBack<HSCallBackResponseBase> _callback) {

		downloadFile(file,_callback,4096);

	}
	
	
	/**
	 * Does not throw: onStart is called first, then onProgress updates, then errors are routed to
	 * onFail and a completed transfer to onSuccess.
	 */
	public void downloadFile(HyperDeckFile file,HSCallBack<HSCallBackResponseBase> _callback,int bufferSize) {

		
		// One response object is reused and mutated for every callback of this download.
		HSCallBackResponseBase response=new HSCallBackResponseBase(null);

		_callback.onStart(response);
		
		
		FTPClient ftpClient = new FTPClient();
		// Kept here so the finally block closes them when the transfer fails midway.
		InputStream inputStream = null;
		OutputStream outputStream = null;
		
		try {

				

			ftpClient.setConnectTimeout(4000);
			ftpClient.setDataTimeout(Duration.ofSeconds(4));
			ftpClient.setControlEncoding("UTF-8");
			ftpClient.setCharset(StandardCharsets.UTF_8);
			
			ftpClient.connect(_ip,_port);

			ftpClient.setControlEncoding("UTF-8");
			ftpClient.setCharset(StandardCharsets.UTF_8);
			ftpClient.setSoTimeout(4000);
			ftpClient.login(_user, _pass);
			ftpClient.enterLocalPassiveMode();
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

			
			// The path is the directory name recorded by listFiles, resolved relative to the login
			// directory.
			boolean dirsuccess=ftpClient.changeWorkingDirectory(file.getPath());

			if(dirsuccess==false)
			{
				throw new Exception("Directory doesn't exist");
			}

			// When the destination is not an existing directory it is used directly as the target
			// file.
			File localFile = new File(_localDestination);

			if(new File(_localDestination).isDirectory()==true)
			{
				localFile = new File(_localDestination+ File.separator +file.getName());
				// Canonical paths reject names such as "../x" that would resolve outside the
				// destination folder.
				if(!isInsideFolder(new File(_localDestination), localFile))
				{
					throw new Exception("Invalid file name "+file.getName());
				}
			}

			// Null means the server refused to start the transfer.
			inputStream = ftpClient.retrieveFileStream(file.getName());

			if(inputStream==null)
			{
				response.setFailReason("Can't retrieve file "+file.getName()+" stream on hyperdeck "+_ip);
				_callback.onFail(response);
			}
			else
			{

				outputStream = new BufferedOutputStream(new FileOutputStream(localFile));

				byte[] bytesArray = new byte[bufferSize];
				// Size taken from the directory listing; it is the base of the percentage.
				long fileSize=file.getSize();

				int bytesRead = -1;
				long totalread=0;
				
				Double progress = 0d;
				
				while ((bytesRead = inputStream.read(bytesArray)) != -1) {
					
					outputStream.write(bytesArray, 0, bytesRead);					
					totalread+=bytesRead;
					
					// notify only when progress advanced by at least half a percent
					if((totalread*100d/fileSize)-progress>=0.5)
					{
						progress=totalread*100d/fileSize;
						response.setProgress(Math.ceil(progress));
						_callback.onProgress(response);
						Thread.sleep(0, 1);
					}
				}

				// Streams are closed before completePendingCommand, which reads the server's final
				// reply for the transfer.
				outputStream.close();
				inputStream.close();
				boolean success = ftpClient.completePendingCommand();
				if (success) {
					System.out.println("Successfully downloaded "+_localDestination);
					_callback.onSuccess(response);
				}
				else
				{
					{
						System.err.println("Download failed for file "+file.getName());
						response.setFailReason("Complete pending command fail");
						_callback.onFail(response);
					}	
				}
			}


		} catch (Exception ex) {
			System.out.println("Error: " + ex.getMessage());
			
			// The full exception text becomes the fail reason.
			response.setFailReason(Tools.exceptionToString(ex));
			_callback.onFail(response);
		} finally {
			// closeQuietly accepts null, so this also works when the failure happened before a
			// stream was opened.
			Util.closeQuietly(outputStream);
			Util.closeQuietly(inputStream);
			try {
				if (ftpClient.isConnected()) {
					ftpClient.logout();
					ftpClient.disconnect();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}	

	}


	/**
	 * The appended separator stops a sibling prefix from matching: base /data does not contain
	 * /data2/x.
	 */
	private static boolean isInsideFolder(File folder, File target) throws IOException {
		String base = folder.getCanonicalPath();
		String path = target.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}


	public long getDonwloadedFileTimestamp() {
		return donwloadedFileTimestamp;
	}


	public void setDonwloadedFileTimestamp(long donwloadedFileTimestamp) {
		this.donwloadedFileTimestamp = donwloadedFileTimestamp;
	}

}
