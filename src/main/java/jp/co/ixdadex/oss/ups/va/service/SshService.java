/*
 * Runs shell commands on a remote host over SSH with JSch and gathers their combined output and
 * exit status into an SshResultDto. The script-based entry points use the first letter of a script
 * ID to pick a directory from the systemconfig bundle, read <id>.txt line by line, and run each
 * line as its own exec command; the array overload runs the commands it is given. Every run
 * connects a session held in a field, opens one exec channel per command, and closes the session
 * in a finally block. Callers read each command's exit status from the channel field after it
 * returns. Because these fields are shared, connect must come before execute(String), and close
 * ends the sequence.
 */
package jp.co.ixdadex.oss.ups.va.service;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import jp.co.ixdadex.oss.ups.va.dto.SshResultDto;
import jp.co.ixdadex.oss.ups.va.entity.ScriptInfoEntity;
import jp.co.ixdadex.oss.ups.va.exception.VirtuAttendantException;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * SSH 接続・コマンド実行サービス <BR>
 * 功能說明：<BR>
 * (1) SSH 接続しスクリプト・コマンドを実行する
 */
@Service
public class SshService implements Closeable {

    /**
     * Keys looked up in the systemconfig bundle; each path value is joined directly to the script
     * ID and .txt, so it must end with a path separator.
     */
    private static final String SYSTEM_PATH = "shell.path";
    private static final String USER_PATH = "usershell.path";
    /**
     * The first character of a script ID selects the directory: S uses shell.path and U uses
     * usershell.path; any other first character is rejected with SS001003.
     */
    private static final String SYSTEM_SCRIPTID_HEAD = "S";
    private static final String USER_SCRIPTID_HEAD = "U";
    /**
     * The value is parsed as an int and passed to JSch Session.connect, which takes a connect
     * timeout in milliseconds.
     */
    private static final String SSH_TIMEOUT ="ssh.timeout";    
    /**
     * Set by connect and read by execute(String) and close; it is not cleared after disconnect, so
     * the next connect replaces it.
     */
    private Session session;
    /**
     * Holds the channel of the most recent command; it stays set after disconnect so callers and
     * getStatus can read that command's exit status.
     */
    private ChannelExec channel;
    public static final String CHARSET_UTF8 = "UTF-8";
    /**
     * Message keys resolved through messageSource and also passed as the error code of
     * VirtuAttendantException.
     */
    public static final String ERROR_SSH_CONNECT = "SS001001";
    public static final String ERROR_NO_FILE_EXISTS = "SS001002";
    public static final String ERROR_PARAM_SCRIPTID = "SS001003";
    public static final String ERROR_SCRIPTINFO = "SS001004";
    public static final String ERROR_SCRIPT_EXECUTE = "SS001006";
    public static final String TXT_SUFFIX =".txt";
    
    private static final CsvUtilService csvUtilService = CsvUtilService.getInstance();
    /**
     * Loaded from systemconfig on the classpath when the instance is created; a missing key makes
     * getString throw MissingResourceException.
     */
    ResourceBundle resourceBundle = ResourceBundle.getBundle("systemconfig"); 
    @Autowired
    private MessageSource messageSource;
    /**
     * method ログ用 start文字
     */
    public static final String LOG_START = "start";

    /**
     * method ログ用 end文字
     */
    public static final String LOG_END = "end";

    private static SystemLogger systemLogger = SystemLogger.getInstance(SshService.class);

    /**
     * <p>
     * SSH接続情報はCSVファイルから取得する
     * 
     * ssh接続しスクリプト実行<br>
     * 
     * @param scriptId
     * @param strParam
     * @throws VirtuAttendantException
     * @return SshResultDto
     */
    public synchronized SshResultDto execute(String scriptId, String strParam) throws VirtuAttendantException {
        // Collects the output of every script line in the order the lines run.
        StringBuffer resultBuffer = new StringBuffer();// 実行結果情報  
        ScriptInfoEntity scriptInfoEntity = null;
        String errorMessage = "";
        String scriptPath = null;
        String sshTimeout = null;
        String commandTimeout = null;
        // Stays 0 unless some command exits non-zero, then holds the status of the last failing
        // one; for example, statuses 0, 2, 0, 1 give 1.
        int returnCode = 0;// returnコード
        SshResultDto sshResultDto = new SshResultDto();
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        String lineData = ""; 
        // methodのstart lOG出力
        //　Javaの匿名クラスによって、getEnclosingMethodメソッドからリフレクションで実行中のメソッド名(つまりなかにこのコードを書いているstatementがある)を取得する
        String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);      
        systemLogger.debug(methodName," scriptId:"+scriptId+" strParam:"+strParam);        
        //パラメータ（スクリプトID）がない場合、エラーとする
        if(StringUtils.isEmpty(scriptId)){
            // Checked before substring(0, 1) so an empty ID cannot raise
            // StringIndexOutOfBoundsException; null is rejected the same way.
            errorMessage = messageSource.getMessage(ERROR_PARAM_SCRIPTID,
                    new String[] {}, Locale.getDefault());
            throw new VirtuAttendantException(errorMessage,ERROR_PARAM_SCRIPTID);                
        }
        //対象スクリプトのIDにより、対応するフォルダーを見つける。
        if(SYSTEM_SCRIPTID_HEAD.equals(scriptId.substring(0, 1))){
            scriptPath = resourceBundle.getString(SYSTEM_PATH);//システムシェル
        }else if(USER_SCRIPTID_HEAD.equals(scriptId.substring(0, 1))){
            scriptPath = resourceBundle.getString(USER_PATH);//ユーザーシェル
        }else{
            // An ID whose first letter is neither S nor U gets the same error code as an empty ID.
            errorMessage = messageSource.getMessage(ERROR_PARAM_SCRIPTID,
                    new String[] {}, Locale.getDefault());
            throw new VirtuAttendantException(errorMessage,ERROR_PARAM_SCRIPTID);
        }
        //CSVからSSH接続情報を取得する
        try {
            // Looks up the host, encrypted credentials, port and timeout period for this script
            // ID; null means there is no entry.
            scriptInfoEntity = this.csvUtilService
                        .getScriptInfo(scriptId);                    
            if (scriptInfoEntity == null) {
                //エラーメッセージを設定する
                errorMessage = messageSource.getMessage(ERROR_NO_FILE_EXISTS,
                        new String[] {}, Locale.getDefault());
            
               throw new VirtuAttendantException(errorMessage,ERROR_NO_FILE_EXISTS);
            }
        } catch (VirtuAttendantException exception) {
            // Rethrown unchanged so the SS001002 code is not replaced by the generic SS001004 of
            // the next catch.
            throw exception;
        } catch (Exception exception) {
            systemLogger.trace(exception.getMessage());
            // エラーメッセージを設定する
            errorMessage = messageSource.getMessage(ERROR_SCRIPTINFO, new String[] {},
                    Locale.getDefault());

            // Any other lookup failure is logged at trace level and reported as SS001004.
            throw new VirtuAttendantException(errorMessage,ERROR_SCRIPTINFO);
        }

        // The finally block of this try closes the session on every exit path, including errors
        // thrown while connecting or while running lines.
        try {
            sshTimeout = resourceBundle.getString(SSH_TIMEOUT);                 
            //ssh の接続を実行する        
            try{
                // User ID and password are stored encrypted and are decrypted just before
                // connecting; a non-numeric port or ssh.timeout raises NumberFormatException,
                // which is not wrapped but still passes through the finally that closes the
                // session.
                this.connect(scriptInfoEntity.getHostName(), CipherService.decrypt(scriptInfoEntity.getUserId()), CipherService.decrypt(scriptInfoEntity.getPassword()),Integer.parseInt(scriptInfoEntity.getPort()),Integer.parseInt(sshTimeout));
            }catch (JSchException jSchException) {
                systemLogger.trace(jSchException.getMessage());
                // Only JSchException is mapped to SS001001, after its message is logged at trace
                // level.
                errorMessage = messageSource.getMessage(ERROR_SSH_CONNECT, new String[] {},
                        Locale.getDefault());
                throw new VirtuAttendantException(errorMessage,ERROR_SSH_CONNECT);
            }

            //timeout時間を設定する        
            if (!StringUtils.isEmpty(scriptInfoEntity.getTimeoutPeriod())) {
                // The timeout period is multiplied by 60 to give the seconds argument of the
                // timeout command, so a value of 5 becomes 300; when the period is empty this
                // stays null and no prefix is added.
                commandTimeout = String.valueOf(Integer.parseInt(scriptInfoEntity.getTimeoutPeriod())*60);   
            }
            try {                
                // The path is plain concatenation: an ID U001 with usershell.path set to
                // /opt/user/ gives /opt/user/U001.txt.
                File file = new File(scriptPath+scriptId+TXT_SUFFIX);           
                if (file.exists()) {
                    fileInputStream  = new FileInputStream(file);
                    inputStreamReader = new InputStreamReader(fileInputStream, CHARSET_UTF8);
                    bufferedReader = new BufferedReader(inputStreamReader);
                    // Each script line is sent as its own exec command on a new channel, so shell
                    // state such as the working directory or variables does not carry over from
                    // one line to the next.
                    while ((lineData = bufferedReader.readLine()) != null) {
                        if(!StringUtils.isEmpty(strParam)){
                            // The line is used as a format string with strParam as its only
                            // argument, so ls %s with /tmp gives ls /tmp; a line with no specifier
                            // stays unchanged, while a stray % can throw and ends the run as
                            // SS001006.
                            lineData = String.format(lineData,strParam);
                        }
                        if(!StringUtils.isEmpty(commandTimeout)){
                            // The prefix is added after formatting, so the timeout wraps the whole
                            // substituted command.
                            lineData = "timeout " + commandTimeout + " " + lineData;
                        }
                        systemLogger.debug(methodName, "lineData:"+lineData);
                        // Runs the line on the session opened above and appends its stdout and
                        // stderr text.
                        resultBuffer.append(execute(lineData));
                        // Reads the channel field set by that call; a failing line does not stop
                        // later lines from running.
                        if(channel.getExitStatus() != 0) {
                            //実行結果が失敗である場合、returnコード更新する        
                            returnCode  = channel.getExitStatus();
                        }
                    } 
                }else {
                    // A CSV entry with no matching .txt file is reported as SS001002, the same
                    // code used when the CSV entry itself is missing.
                    errorMessage = messageSource.getMessage(ERROR_NO_FILE_EXISTS, new String[] {},
                            Locale.getDefault());
                    throw new VirtuAttendantException(errorMessage,ERROR_NO_FILE_EXISTS);
                } 
            } catch (VirtuAttendantException exception) {
                throw exception;
            }catch(Exception exception) {
                systemLogger.trace(exception.getMessage());
                errorMessage = messageSource.getMessage(ERROR_SCRIPT_EXECUTE, new String[] {},
                        Locale.getDefault());

                // Any I/O, format or channel error while reading or running lines becomes
                // SS001006.
                throw new VirtuAttendantException(errorMessage,ERROR_SCRIPT_EXECUTE);
                
            }finally {
                // The three streams are each closed separately; close errors are only logged, so
                // they never replace the result or the error already thrown.
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        systemLogger.trace(e.getMessage());
                    }
                }
                if (inputStreamReader != null) {
                    try {
                        inputStreamReader.close();
                    } catch (IOException e) {
                        systemLogger.trace(e.getMessage());
                    }
                }
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        systemLogger.trace(e.getMessage());
                    }
                }
            }
        
        }finally {
            //接続を切る
            this.close(); 
        }
        
        sshResultDto.setReturnCode(returnCode);  
        sshResultDto.setExeResult(resultBuffer.toString());//戻り値 
        systemLogger.debug(methodName, "returnCode:" + returnCode);
        systemLogger.debug(methodName, "resultBuffer:" + resultBuffer.toString());
        // methodのend ログ出力
        systemLogger.debug(methodName, LOG_END);
        return sshResultDto;
    }

    /**
     * SSH接続情報はCSVファイルを参照しない<br>
     * ssh接続しスクリプト実行<br>
     * 
     * @param scriptId
     * @param hostname
     * @param sshPort
     * @param userId
     * @param password
     * @throws VirtuAttendantException
     * @return SshResultDto
     */

    public SshResultDto execute(String scriptId, String hostname, String sshPort, String userId,
            String password) throws VirtuAttendantException {

        // Reads the script without substituting parameters, then hands every line to the array
        // overload together with the given host, port and credentials, which are used as passed
        // and not decrypted.
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null; 
        List<String> commandList = new ArrayList<String>();
        String scriptPath = null;
        String lineData = "";         
        String errorMessage = "";
        //対象スクリプトのIDにより、対応するフォルダーを見つける。
        if(StringUtils.isEmpty(scriptId)){
            errorMessage = messageSource.getMessage(ERROR_PARAM_SCRIPTID,
                    new String[] {}, Locale.getDefault());
            throw new VirtuAttendantException(errorMessage,ERROR_PARAM_SCRIPTID);                
        }
        
        // Makes the same S/U directory choice as the CSV-based overload.
        if(SYSTEM_SCRIPTID_HEAD.equals(scriptId.substring(0, 1))){
            scriptPath = resourceBundle.getString(SYSTEM_PATH);//システムシェル
        }else if(USER_SCRIPTID_HEAD.equals(scriptId.substring(0, 1))){
            scriptPath = resourceBundle.getString(USER_PATH);//ユーザーシェル
        }else{
            errorMessage = messageSource.getMessage(ERROR_PARAM_SCRIPTID,
                    new String[] {}, Locale.getDefault());
            throw new VirtuAttendantException(errorMessage,ERROR_PARAM_SCRIPTID);
        }
        
        try {
            
            File file = new File(scriptPath+scriptId+TXT_SUFFIX);           
            if (file.exists()) {
                fileInputStream  = new FileInputStream(file);
                inputStreamReader = new InputStreamReader(fileInputStream, CHARSET_UTF8);
                bufferedReader = new BufferedReader(inputStreamReader);
                while ((lineData = bufferedReader.readLine()) != null) {
                    // Lines are collected in file order, empty lines included; the connection
                    // opens only after the whole file has been read and closed.
                    commandList.add(lineData);
                }                
            }else {
                errorMessage = messageSource.getMessage(ERROR_NO_FILE_EXISTS, new String[] {},
                        Locale.getDefault());
                //エラーメッセージを設定する
                throw new VirtuAttendantException(errorMessage,ERROR_NO_FILE_EXISTS);
            }
            
        } catch (VirtuAttendantException exception) {
            throw exception;
        }catch(Exception exception) {
            systemLogger.trace(exception.getMessage());
            errorMessage = messageSource.getMessage(ERROR_SCRIPT_EXECUTE, new String[] {},
                    Locale.getDefault());

            throw new VirtuAttendantException(errorMessage,ERROR_SCRIPT_EXECUTE);
            
        }finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    systemLogger.trace(e.getMessage());
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    systemLogger.trace(e.getMessage());
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    systemLogger.trace(e.getMessage());
                }
            }
        }
        // Delegates to the array overload, which connects, runs each line in turn and closes the
        // session.
        return this.execute(hostname, sshPort,userId, password, resourceBundle.getString(SSH_TIMEOUT), commandList.toArray(new String[commandList.size()]));   
        
    }
    
    /**
        * SSH接続確認
        * 
        * @param host
        * @param user
        * @param password
        * @param port
        * @return SSH接続確認結果
        */
       public synchronized boolean isConnect(String host, String user, String password, int port) {
           // 戻り値
           boolean connectFlag = true;
           // methodのstart lOG出力
           //　Javaの匿名クラスによって、getEnclosingMethodメソッドからリフレクションで実行中のメソッド名(つまりなかにこのコードを書いているstatementがある)を取得する
           String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
           systemLogger.debug(methodName, LOG_START);

           // Returns true only if connect succeeds; the session is closed right away in finally,
           // so the check leaves no open connection.
           try {
               this.connect(host, user, password, port,Integer.parseInt(resourceBundle.getString(SSH_TIMEOUT)));
           } catch (Exception exception) {
               // Any exception, including a non-numeric ssh.timeout, counts as not connectable,
               // and its cause is not logged.
               connectFlag = false;
           } finally {
               //接続を切る
               this.close();   
           }

           // methodのend ログ出力
           systemLogger.debug(methodName, LOG_END);
           // SSH接続確認結果
           return connectFlag;
       }
       
    /**
     * <p>
     * ssh接続<br>
     * 
     * @param host
     * @param user
     * @param password
     * @param port
     * @param timeout
     * @throws JSchException
     */
    public void connect(String host, String user, String password, int port, int timeout)
            throws JSchException {       
        String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);
        // The password is masked in the log, while host, user and port are written as they are.
        systemLogger.debug(methodName,"host:"+host+" user:"+user+" password:"+"***"+" port:"+port+" timeout:"+timeout);
        try {
            systemLogger.debug("connect  hostname : " + host);
            // A new JSch instance and session are created on every call, replacing the session
            // field.
            JSch jsch = new JSch();
            this.session = jsch.getSession(user, host, port);
            this.session.setPassword(password);
            // Turns off host key verification, so connecting does not depend on the host being
            // listed in a known-hosts file.
            this.session.setConfig("StrictHostKeyChecking", "no");
            this.session.connect(timeout);
                      
        } catch (JSchException jSchException) {
            // Logged at error level with the stack trace and rethrown unchanged, so each caller
            // maps it to its own code.
            systemLogger.error(jSchException.getMessage(), jSchException);
            throw jSchException;
        }
        //method のend ログ出力
        systemLogger.debug(methodName, LOG_END);
    }

    /**
     * <p>
     * execute commandメソッド<br>
     * 
     * @param command
     * @throws Exception 
     */
    public String execute(String command) throws Exception {
        String result="";
        BufferedInputStream bufferedInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        // methodのstart lOG出力
        //　Javaの匿名クラスによって、getEnclosingMethodメソッドからリフレクションで実行中のメソッド名(つまりなかにこのコードを書いているstatementがある)を取得する
        String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);
        try {            
                                 
            // Needs a session already connected by connect; each call opens a new exec channel and
            // stores it in the channel field so its exit status can be read after return.
            this.channel = (ChannelExec)this.session.openChannel("exec"); 
            channel.setCommand(command);
            // No standard input is sent to the remote command.
            channel.setInputStream(null);
            channel.setErrStream(System.err);
            InputStream in = channel.getInputStream();
            InputStream err = channel.getErrStream();
            channel.connect();
            //返却用文字列を準備する
            StringBuffer resultBuffer = new StringBuffer();
            // Output is read in chunks of up to 1024 bytes, and each chunk is decoded as UTF-8 on
            // its own.
            byte[] temporary = new byte[1024];
            // Polls until the channel closes: drains whatever stdout and stderr have buffered,
            // checks for close, then sleeps one second, so a command still running at the first
            // check costs at least one more second.
            while (true) {
                while (in.available() > 0) {
                    int i = in.read(temporary, 0, 1024);
                    if (i < 0) break;
                    resultBuffer.append(new String(temporary, 0, i, CHARSET_UTF8));
                }
                // Stderr text goes into the same buffer as stdout, so the result mixes both
                // streams in the order the polls find them.
                while (err.available() > 0) {
                    int i = err.read(temporary, 0, 1024);
                    if (i < 0) break;
                    resultBuffer.append(new String(temporary, 0, i, CHARSET_UTF8));
                }
                if (channel.isClosed()) {
                    // After close, any stdout still buffered is drained by looping once more
                    // before the result is taken.
                    if (in.available() > 0) continue; 
                    systemLogger.debug(methodName, "exit-status: " + channel.getExitStatus());
                    //結果取得
                    result = resultBuffer.toString();
                    break;
                }
                // An interrupt during the sleep is swallowed and polling continues.
                try {
                    Thread.sleep(1000);
                } catch (Exception ee) {
                }
            }                        
        } finally {
          //Bufferを閉じる
          if (bufferedInputStream != null) {
              try {
                  bufferedInputStream.close();
              } catch (IOException e) {
                  systemLogger.trace(e.getMessage());
              }
          } 
          //Bufferを閉じる
          if (byteArrayOutputStream != null) {
              try {
                  byteArrayOutputStream.close();
              } catch (IOException e) {
                  systemLogger.trace(e.getMessage());
              }
          }           
          //チャンネルを切る
          if (this.channel != null) {
              try {
                  // Only the channel is disconnected here; the session stays open for further
                  // commands until close.
                  this.channel.disconnect();
              } catch (Exception e) {
                  systemLogger.trace(e.getMessage());
              }
          }
                    
        }
        // methodのend ログ出力
         systemLogger.debug(methodName, LOG_END);
         // The exit status is not part of the return value; callers read it from the channel
         // field.
         return result;
    }

    /**
     * <p>
     * commandの複数実行メソッド<br>
     * 
     * @param command
     * @throws VirtuAttendantException
     * @return SshResultDto
     */
    public synchronized SshResultDto execute(String hostname, String sshPort,String userId,String passWord, String commandTimeout,String[] command) throws VirtuAttendantException {
        StringBuffer resultBuffer = new StringBuffer();// 実行結果情報
        String errorMessage = "";
        int returnCode = 0;// returnコード
        SshResultDto sshResultDto = new SshResultDto();
        // methodのstart lOG出力
        //　Javaの匿名クラスによって、getEnclosingMethodメソッドからリフレクションで実行中のメソッド名(つまりなかにこのコードを書いているstatementがある)を取得する
        String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);
        // The password is masked; each command is logged at debug level before connecting.
        systemLogger.debug(methodName,"hostname:"+hostname+" sshPort:"+sshPort+" userId:"+userId+" passWord:"+"***"+" commandTimeout:"+commandTimeout);
        if(command!=null) {
            for(int i=0;i<command.length;i++) {
                systemLogger.debug(methodName,"command["+i+"]"+command[i]);
            }
        }        
        try {
            try{
                // Connects with the credentials exactly as given; the connect timeout always comes
                // from ssh.timeout, not from commandTimeout.
                this.connect(hostname, userId, passWord , Integer.parseInt(sshPort), Integer.parseInt(resourceBundle.getString(SSH_TIMEOUT)));
            }catch (JSchException jSchException) {
                systemLogger.trace(jSchException.getMessage());
                errorMessage = messageSource.getMessage(ERROR_SSH_CONNECT, new String[] {},
                        Locale.getDefault());
                throw new VirtuAttendantException(errorMessage,ERROR_SSH_CONNECT);
            }    
            
            try {
                // 一行一行のCommand Executeを実行する。
                for (int i = 0; i < command.length; i++) {
                    // Each element is prefixed in place, so after the call the caller's array
                    // holds the wrapped commands; for example, commandTimeout 60 turns df into
                    // timeout 60 df.
                    if(!StringUtils.isEmpty(commandTimeout)){
                        command[i] = "timeout " +commandTimeout+" "+command[i];                        
                    }
                    resultBuffer.append(execute(command[i]));
                    // Same rule as the script overload: later commands still run after a failure,
                    // and returnCode keeps the last non-zero exit status.
                    if(this.channel.getExitStatus() != 0) {
                        //実行結果が失敗である場合、returnコード更新する        
                        returnCode  = this.channel.getExitStatus();
                    }
                }
            } catch (VirtuAttendantException exception) {
                throw exception;
            }catch(Exception exception) {
                systemLogger.trace(exception.getMessage());
                errorMessage = messageSource.getMessage(ERROR_SCRIPT_EXECUTE, new String[] {},
                        Locale.getDefault());

                // Any failure while running a command becomes SS001006, and the output gathered so
                // far is not returned.
                throw new VirtuAttendantException(errorMessage,ERROR_SCRIPT_EXECUTE);
                
            } 
        
        }finally {
            //接続を切る
            this.close(); 
        }      
        // Holds the combined output of all commands and the last non-zero exit status, or 0 if
        // every command exited with 0.
        sshResultDto.setReturnCode(returnCode);  
        sshResultDto.setExeResult(resultBuffer.toString());//戻り値 
         systemLogger.debug(methodName, "returnCode:" + returnCode);
        systemLogger.debug(methodName, "resultBuffer:" + resultBuffer.toString());
        // methodのend ログ出力
        systemLogger.debug(methodName, LOG_END);
        return sshResultDto;
    }

    /**
     * <p>
     * sshセッション切断<br>
     * 
     */
    @Override
    public void close() {
        String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
        systemLogger.debug(methodName, LOG_START);

        // 接続前に失敗した場合はセッションがない
        if (this.session != null && this.session.isConnected()) {
            systemLogger.debug(methodName, "session.disconnect");
            // The disconnected session object stays in the field until the next connect replaces
            // it.
            this.session.disconnect();
        }

        // methodのend ログ出力
        systemLogger.debug(methodName, LOG_END);
    }

    /**
     * <p>
     * 遠隔command実行結果取得
     * 
     */
    public int getStatus() {
        // Needs execute(String) to have run at least once, because the channel field is set only
        // there.
        return this.channel.getExitStatus();
    }

}
