/*
 * Keeps seven tables (nodes, priorities, groups, scripts, users, system info and modes) as text
 * files in one configured directory and offers reads, inserts, updates and deletes on them.
 * getInstance must run before anything else: it creates the single instance and the static
 * repository objects, which parse a whole file from a Reader and write a whole list to a Writer,
 * and it builds each file path from the csv.path setting. Every operation opens its file, hands it
 * to the matching repository and closes it again. Changes other than those on system info read the
 * full table, edit the list in memory and rewrite the whole file. Inserts number new node,
 * priority and script rows from the highest ID already stored, and timestamps come from
 * DateUtils.getSystemDateTime.
 */
package jp.co.ixdadex.oss.ups.va.service;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import jp.co.ixdadex.oss.ups.va.dto.ModeInfoDto;
import jp.co.ixdadex.oss.ups.va.entity.GroupInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.ModeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.PriorityInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.ScriptInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.UserInfoEntity;
import jp.co.ixdadex.oss.ups.va.log.SystemLogger;
import jp.co.ixdadex.oss.ups.va.repository.GroupInfoRepository;
import jp.co.ixdadex.oss.ups.va.repository.ModeInfoRepository;
import jp.co.ixdadex.oss.ups.va.repository.NodeInfoRepository;
import jp.co.ixdadex.oss.ups.va.repository.PriorityInfoRepository;
import jp.co.ixdadex.oss.ups.va.repository.ScriptInfoRepository;
import jp.co.ixdadex.oss.ups.va.repository.SystemInfoRepository;
import jp.co.ixdadex.oss.ups.va.repository.UserInfoRepository;
import jp.co.ixdadex.oss.ups.va.util.DateUtils;

import org.apache.commons.lang3.StringUtils;
import org.modelmapper.ModelMapper;
import org.springframework.stereotype.Service;

/**
 * Instance methods are synchronized on the single instance, while the static ...ByFilePath readers
 * are static synchronized and so lock the class object; the two groups therefore do not hold the
 * same monitor.
 */
@Service
public class CsvUtilService {
	
	/**
	 * Set on the first getInstance call and returned unchanged by every later call.
	 */
	private static CsvUtilService instance = null;
	
	/**
	 * These repositories are static and are assigned only inside getInstance. The static
	 * ...ByFilePath methods use them too, so getInstance must have been called before any of them,
	 * or the repository reference is still null.
	 */
	private static NodeInfoRepository nodeInfoRepository = null;
	private static PriorityInfoRepository priorityInfoRepository = null;
	private static GroupInfoRepository groupInfoRepository = null;
	private static ScriptInfoRepository scriptInfoRepository = null;
	private static UserInfoRepository userInfoRepository = null;
	private static SystemInfoRepository systemInfoRepository = null;
	private static ModeInfoRepository modeInfoRepository = null;

	/* user scriptIdの先頭文字 */
	private static String USER_SCRIPT_ID_HEAD = "U";

	/* Nodeテーブル */
	private static String nodeInfoCsv = "";
	/* Priorityテーブル */
	private static String priorityInfoCsv = "";
	/* Groupテーブル */
	private static String groupInfoCsv = "";
	/* Scriptテーブル */
	private static String scriptInfoCsv = "";
	/* Userテーブル */
	private static String userInfoCsv = "";
	/* System infoテーブル */
	private static String systemInfoCsv = "";
	/* Mode情報テーブル */
	private static String modeInfoCsv = "";
	
	/**
	 * Receives only close failures from readers and writers, plus the exception swallowed by
	 * isNodeInfoByMachineId, all of them at trace level.
	 */
	private static SystemLogger systemLogger = SystemLogger.getInstance(CsvUtilService.class);

	/**
	 * Used only by getModeInfoDto to turn a mode entity into a DTO.
	 */
	private final ModelMapper modelMapper = new ModelMapper();

	/**
	 * Private, so code outside this class obtains the object through getInstance.
	 */
	private CsvUtilService()  {
	}
	
	/**
	 * The first call creates the instance, the seven repositories and the seven file paths; later
	 * calls skip the whole block and return the cached instance without reading the configuration
	 * again.
	 */
	public static CsvUtilService getInstance() {
		if (instance == null) {
			instance = new CsvUtilService();
			nodeInfoRepository = new NodeInfoRepository();
			priorityInfoRepository = new PriorityInfoRepository();
			groupInfoRepository = new GroupInfoRepository();
			scriptInfoRepository = new ScriptInfoRepository();
			userInfoRepository = new UserInfoRepository();
			systemInfoRepository = new SystemInfoRepository();
			modeInfoRepository = new ModeInfoRepository();
			
			// ResourceBundle.getBundle looks up systemconfig on the classpath; a missing bundle or
			// a missing csv.path key throws MissingResourceException out of getInstance.
			ResourceBundle systemConfig = ResourceBundle.getBundle("systemconfig");;
			// Each file name is appended to this value with no separator added, so csv.path must
			// end with the directory separator; for example a value of data/ gives
			// data/nodeInfo.txt, while data alone would give datanodeInfo.txt.
			String path = systemConfig.getString("csv.path");

			/* Nodeテーブル */
			nodeInfoCsv = new StringBuilder(path).append("nodeInfo.txt").toString();
			/* Priorityテーブル */
			priorityInfoCsv = new StringBuilder(path).append("priorityInfo.txt").toString();
			/* Groupテーブル */
			groupInfoCsv = new StringBuilder(path).append("groupInfo.txt").toString();
			/* Scriptテーブル */
			scriptInfoCsv = new StringBuilder(path).append("scriptInfo.txt").toString();
			/* Userテーブル */
			userInfoCsv = new StringBuilder(path).append("userInfo.txt").toString();
			/* System infoテーブル */
			systemInfoCsv = new StringBuilder(path).append("systemInfo.txt").toString();
			/* Mode情報テーブル */
			modeInfoCsv = new StringBuilder(path).append("modeInfo.txt").toString();
		}
		return instance;
	}
	
	// NodeInfo操作 START
	/**
	 * Node情報テーブル情報取得
	 * @return 取得結果
	 * @throws Exception 取得失敗（IOException，CsvException）
	 */
	public synchronized List<NodeInfoEntity> getNodeInfo() throws Exception {
		// Returns the list exactly as the repository parsed it, in file order. A missing file
		// makes Files.newBufferedReader throw NoSuchFileException, which is rethrown unchanged, so
		// no empty list is returned for a file that does not exist.
		List<NodeInfoEntity> nodeInfoEntityList = null;
        Reader reader = null;

        try
        {
            // Files.newBufferedReader decodes the file as UTF-8, the same charset
            // Files.newBufferedWriter uses in the write methods, so text written here reads back
            // the same.
            reader = Files.newBufferedReader(Paths.get(nodeInfoCsv));
            nodeInfoEntityList = nodeInfoRepository.read(reader);

        }
        catch(Exception e)
        { throw e; }
        finally {
			// reader stays null when opening failed, so the null check avoids calling close on
			// nothing. An IOException from close is logged at trace and not rethrown, so it never
			// replaces the result or an exception already in flight; every reader and writer below
			// is closed the same way.
			if( reader != null ) {
				try {
					reader.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
        return nodeInfoEntityList;
	}

	/**
	 * Node Type Code指定情報取得
	 * @param typeCode Node Type Code
	 * @return 取得結果
	 * @throws Exception 取得失敗
	 */
	public synchronized List<NodeInfoEntity> getNodeInfoByType(String typeCode) throws Exception {
		// Reads the whole node file and keeps every row whose type code equals typeCode exactly,
		// with case-sensitive String.equals, in file order.
		List<NodeInfoEntity> nodeInfoEntityList = null;
		// Starts empty, so a typeCode with no matching row gives an empty list, not null.
		List<NodeInfoEntity> nodeInfo = new ArrayList<NodeInfoEntity>();
		Reader reader = null;
		

        try
        {
            reader = Files.newBufferedReader(Paths.get(nodeInfoCsv));
            nodeInfoEntityList = nodeInfoRepository.read(reader);
            for(NodeInfoEntity nodeInfoEntity : nodeInfoEntityList) {
            	// The row's value is the receiver of equals, so a null typeCode argument simply
            	// matches no row.
            	if(nodeInfoEntity.getTypeCode().equals(typeCode)) {
            		nodeInfo.add(nodeInfoEntity);
            	}
            }
            // Returning inside try still runs finally, so the reader is already closed when the
            // caller gets the list.
            return nodeInfo;
        }
        catch(Exception e)
        { throw e; }
        finally {
			if( reader != null ) {
				try {
					reader.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Software Type Code指定情報取得
	 * @param softTypeCode Software Type Code
	 * @return 取得結果
	 * @throws Exception 取得失敗
	 */
	public synchronized List<NodeInfoEntity> getNodeInfoBySoftTypeCode(String softTypeCode) throws Exception {
		// Same filter as getNodeInfoByType but on the software type code; no match gives an empty
		// list and the result keeps file order.
		List<NodeInfoEntity> nodeInfoEntityList = null;
		List<NodeInfoEntity> nodeInfo = new ArrayList<NodeInfoEntity>();
		Reader reader = null;
		

        try
        {
            reader = Files.newBufferedReader(Paths.get(nodeInfoCsv));
            nodeInfoEntityList = nodeInfoRepository.read(reader);
            for(NodeInfoEntity nodeInfoEntity : nodeInfoEntityList) {
            	if(nodeInfoEntity.getSoftTypeCode().equals(softTypeCode)) {
            		nodeInfo.add(nodeInfoEntity);
            	}
            }
            return nodeInfo;
        }
        catch(Exception e)
        { throw e; }
        finally {
			if( reader != null ) {
				try {
					reader.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Node情報登録済チェック
	 * @param machineId Machine ID
	 * @return true：登録済，false：未登録
	 */
	public synchronized boolean isNodeInfoByMachineId(String machineId) {
		// When no row has the machine ID, getNodeInfoByMachineId returns null and getNodeId throws
		// NullPointerException; the catch turns that, like any read failure, into false. A matched
		// row whose node ID is null or empty also counts as unregistered.
		try {
			NodeInfoEntity nodeInfoEntity = getNodeInfoByMachineId(machineId);
			if( StringUtils.isEmpty(nodeInfoEntity.getNodeId()) ) {
				return false;
			}
			return true;
		} catch(Exception e) {
			systemLogger.trace(e.getMessage());
			return false;
		}
	}
	
	/**
	 * Node情報テーブルから指定Machine IDのデータを取得
	 * @param machineId Machine ID
	 * @return NodeInfoEntity 該当データ（該当なしの場合はnull）
	 * @throws Exception 取得失敗
	 */
	public synchronized NodeInfoEntity getNodeInfoByMachineId(String machineId) throws Exception {
		// Scans in file order and keeps only the first row whose machine ID equals machineId, so
		// if several rows share a machine ID the later ones are never returned.
		List<NodeInfoEntity> nodeInfoEntityList = null;
		NodeInfoEntity nodeInfoEntity = null;
        Reader reader = null;
        
        try
        {
            reader = Files.newBufferedReader(Paths.get(nodeInfoCsv));
            nodeInfoEntityList = nodeInfoRepository.read(reader);
            for(NodeInfoEntity nodeInfo : nodeInfoEntityList) {
            	if(nodeInfo.getMachineId().equals(machineId)) {
            		nodeInfoEntity = nodeInfo;
            		break;
            	}
            }
        }
        catch(Exception e)
        { throw e; }
        finally {
			if( reader != null ) {
				try {
					reader.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}

		// null here means the file was read but no machine ID matched; read failures throw
		// instead.
		return nodeInfoEntity;
	}
	
	/**
	 * 登録用Node ID取得
	 * @param nodeInfoEntityList
	 * @return 登録用Node ID
	 */
	public synchronized int incrementNodeId(List<NodeInfoEntity> nodeInfoEntityList) {
		// Finds the largest node ID that parses as an int and adds one. Empty IDs are skipped and
		// a non-numeric ID throws NumberFormatException. Example: IDs 3, 10 and an empty one give
		// 11, and an empty list gives 1.
		int nodeId = 0;
		
		for(NodeInfoEntity nodeInfoEntity : nodeInfoEntityList) {
			if( !StringUtils.isEmpty(nodeInfoEntity.getNodeId()) ) {
				if(Integer.parseInt(nodeInfoEntity.getNodeId()) > nodeId) {
					nodeId = Integer.parseInt(nodeInfoEntity.getNodeId());
				}
			}
		}
		
		// Since nodeId starts at 0 and only grows, the result is at least 1, except that a largest
		// ID of Integer.MAX_VALUE makes the addition wrap to Integer.MIN_VALUE.
		return ( nodeId + 1 );
	}
	
	/**
	 * Node情報テーブルにデータ挿入
	 * @param nodeInfoEntityList 挿入データ
	 * @throws Exception 入出力エラー、不正な値が設定された場合は例外
	 */
	public synchronized void insertNodeInfo(List<NodeInfoEntity> nodeInfoEntityList) throws Exception {
		// The argument entities themselves are changed: each gets a new node ID and both
		// timestamps and is appended after all existing rows, so existing rows keep their order
		// and the new ones come last.
		List<NodeInfoEntity> orgNodeInfoEntityList = getNodeInfo();
		List<NodeInfoEntity> newNodeInfoEntityList = new ArrayList<NodeInfoEntity>();
		
		int nodeId = 0;
		
		Writer writer = null;

		// Existing rows are copied into a fresh list so the original list still reflects the file
		// when incrementNodeId reads it below.
		for(NodeInfoEntity orgNodeInfoEntity : orgNodeInfoEntityList) {
			newNodeInfoEntityList.add(orgNodeInfoEntity);
		}

		// An empty argument list never calls incrementNodeId and just rewrites the file with the
		// same rows.
		for(NodeInfoEntity paramNodeInfoEntity : nodeInfoEntityList) {
			// nodeId is 0 only before the first argument row, because incrementNodeId returns at
			// least 1; later rows count on from there. Example: a highest stored ID of 7 and three
			// new rows gives 8, 9 and 10. Any node IDs the caller put on the rows are overwritten.
			if(nodeId == 0) {
				nodeId = incrementNodeId(orgNodeInfoEntityList);
			} else {
				nodeId++;
			}
			paramNodeInfoEntity.setNodeId(String.valueOf(nodeId));
			paramNodeInfoEntity.setCreatedDatetime(DateUtils.getSystemDateTime());
			paramNodeInfoEntity.setUpdateDatetime(DateUtils.getSystemDateTime());
			newNodeInfoEntityList.add(paramNodeInfoEntity);
		}
		
		try {
            // Files.newBufferedWriter with no open options creates the file or truncates it, so
            // the repository has to write the whole list, old rows included; closing the writer in
            // finally also flushes its buffer.
            writer = Files.newBufferedWriter( Paths.get(nodeInfoCsv) );
            nodeInfoRepository.write(writer, newNodeInfoEntityList);
		}
		catch(Exception e)
		{ throw e; }
		finally {
			if( writer != null ) {
				try {
					writer.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Node情報テーブルにデータ挿入
	 * @param nodeInfoEntity 挿入データ
	 * @throws Exception 入出力エラー、不正な値が設定された場合は例外
	 */
	public synchronized void insertNodeInfo(NodeInfoEntity nodeInfoEntity) throws Exception {
		// Same as the list form for one row: the entity gets the highest stored node ID plus one,
		// for example 8 when the highest is 7, both timestamps, and is appended last.
		List<NodeInfoEntity> orgNodeInfoEntityList = getNodeInfo();
		List<NodeInfoEntity> newNodeInfoEntityList = new ArrayList<NodeInfoEntity>();
		
		int nodeId = 0;
		
		Writer writer = null;

		for(NodeInfoEntity orgNodeInfoEntity : orgNodeInfoEntityList) {
			newNodeInfoEntityList.add(orgNodeInfoEntity);
		}

		nodeId = incrementNodeId(orgNodeInfoEntityList);

		nodeInfoEntity.setNodeId(String.valueOf(nodeId));
		nodeInfoEntity.setCreatedDatetime(DateUtils.getSystemDateTime());
		nodeInfoEntity.setUpdateDatetime(DateUtils.getSystemDateTime());
		newNodeInfoEntityList.add(nodeInfoEntity);

		try {
            writer = Files.newBufferedWriter( Paths.get(nodeInfoCsv) );
            nodeInfoRepository.write(writer, newNodeInfoEntityList);
		}
		catch(Exception e)
		{ throw e; }
		finally {
			if( writer != null ) {
				try {
					writer.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
	}

	/**
	 * Node情報テーブルからデータ更新
	 * @param nodeInfoEntityList 更新データ
	 * @throws Exception
	 */
	public synchronized void updateNodeInfo(List<NodeInfoEntity> nodeInfoEntityList) throws Exception {
		// Each argument row whose node ID is already in the file replaces that row and keeps its
		// created time. An argument row with a new ID is added once, with its created time set
		// to now, also when the file is empty.
		List<NodeInfoEntity> orgNodeInfoEntityList = getNodeInfo();
		List<NodeInfoEntity> newNodeInfoEntityList = null;
		// Keyed by node ID, so file rows that share an ID collapse to one, and the rewritten file
		// follows HashMap iteration order rather than the order of the file.
		Map<String, NodeInfoEntity> nodeInfoEntityMap = new HashMap<String, NodeInfoEntity>();
        Writer writer = null;
        
		for(NodeInfoEntity orgNodeInfoEntity : orgNodeInfoEntityList) {
			// The file row is put before the argument rows are compared, so a matching argument
			// row then replaces it under the same key.
			nodeInfoEntityMap.put(orgNodeInfoEntity.getNodeId(), orgNodeInfoEntity);
			for(NodeInfoEntity paramNodeInfoEntity : nodeInfoEntityList) {
				// Every argument row is compared with every file row; when two argument rows share
				// an existing ID, the later one in the list is the one written.
				if(orgNodeInfoEntity.getNodeId().equals(paramNodeInfoEntity.getNodeId())) {
					// Node IDが登録済のデータと一致する場合はUpdate
					paramNodeInfoEntity.setCreatedDatetime(orgNodeInfoEntity.getCreatedDatetime());
					paramNodeInfoEntity.setUpdateDatetime(DateUtils.getSystemDateTime());
					nodeInfoEntityMap.put(paramNodeInfoEntity.getNodeId(), paramNodeInfoEntity);
				}
			}
		}
		
		// Runs after every file row is in the map, so containsKey is true for IDs stored in the
		// file and for a new ID already added by an earlier argument row; of two argument rows
		// with the same new ID, the first is kept.
		for(NodeInfoEntity paramNodeInfoEntity : nodeInfoEntityList) {
			if(!nodeInfoEntityMap.containsKey(paramNodeInfoEntity.getNodeId())) {
				// Node IDが未登録の場合は追加
				paramNodeInfoEntity.setCreatedDatetime(DateUtils.getSystemDateTime());
				paramNodeInfoEntity.setUpdateDatetime(DateUtils.getSystemDateTime());
				nodeInfoEntityMap.put(paramNodeInfoEntity.getNodeId(), paramNodeInfoEntity);
			}
		}
		
		try {
			// Copying values() fixes the row order the repository writes; an empty map still
			// truncates the file.
			newNodeInfoEntityList = new ArrayList<NodeInfoEntity>(nodeInfoEntityMap.values());

            writer = Files.newBufferedWriter( Paths.get(nodeInfoCsv) );
            nodeInfoRepository.write(writer, newNodeInfoEntityList);
		}
		catch(Exception e)
		{ throw e; }
		finally {
			// Clearing and nulling the map only drops references; it has no effect on what was
			// written.
			nodeInfoEntityMap.clear();
			nodeInfoEntityMap = null;
			
			if( writer != null ) {
				try {
					writer.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Node情報テーブルからデータ更新
	 * @param nodeInfoEntity 更新データ
	 * @throws Exception
	 */
	public synchronized void updateNodeInfo(NodeInfoEntity nodeInfoEntity) throws Exception {
		// Single-row merge. A new ID is added only when the file has rows, and takes a file row's
		// created time.
		List<NodeInfoEntity> orgNodeInfoEntityList = getNodeInfo();
		// Same map-based rewrite as the list form, so the output also follows HashMap order and
		// duplicate file IDs collapse.
		List<NodeInfoEntity> newNodeInfoEntityList = null;
		Map<String, NodeInfoEntity> nodeInfoEntityMap = new HashMap<String, NodeInfoEntity>();
        Writer writer = null;
        
		for(NodeInfoEntity orgNodeInfoEntity : orgNodeInfoEntityList) {
			nodeInfoEntityMap.put(orgNodeInfoEntity.getNodeId(), orgNodeInfoEntity);

			// Worked case: file IDs 1 and 2, argument ID 2. At row 1 the IDs differ and 2 is not a
			// key yet, so the argument is put with row 1's created time; at row 2 the file row is
			// put over it, then this branch puts the argument back with row 2's created time,
			// which is the final state.
			if(orgNodeInfoEntity.getNodeId().equals(nodeInfoEntity.getNodeId())) {
				// Node IDが登録済のデータと一致する場合はUpdate
				nodeInfoEntity.setCreatedDatetime(orgNodeInfoEntity.getCreatedDatetime());
				nodeInfoEntity.setUpdateDatetime(DateUtils.getSystemDateTime());
				nodeInfoEntityMap.put(nodeInfoEntity.getNodeId(), nodeInfoEntity);
			} else {
				// For an ID that is not in the file, the first file row adds the argument with
				// that row's created time, and each later row finds the key and leaves it alone;
				// for example file IDs 1 and 2 with argument ID 9 give three rows.
				if(nodeInfoEntityMap.containsKey(nodeInfoEntity.getNodeId())) {
					// Node IDはすでに追加済のため何もしない
				} else {
					// Node IDが未登録の場合は追加
					nodeInfoEntity.setCreatedDatetime(orgNodeInfoEntity.getCreatedDatetime());
					nodeInfoEntity.setUpdateDatetime(DateUtils.getSystemDateTime());
					nodeInfoEntityMap.put(nodeInfoEntity.getNodeId(), nodeInfoEntity);
				}
			}
		}
		
		try {
			newNodeInfoEntityList = new ArrayList<NodeInfoEntity>(nodeInfoEntityMap.values());

            writer = Files.newBufferedWriter( Paths.get(nodeInfoCsv) );
            nodeInfoRepository.write(writer, newNodeInfoEntityList);
		}
		catch(Exception e)
		{ throw e; }
		finally {
			nodeInfoEntityMap.clear();
			nodeInfoEntityMap = null;
			
			if( writer != null ) {
				try {
					writer.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
	}

	/**
	 * Node情報テーブルからデータ削除
	 * @param deleteKeyList 削除対象のNode ID
	 * @throws Exception 入出力エラー
	 */
	public synchronized void deleteNodeInfo(List<String> deleteKeyList) throws Exception {
		// Rows are collected by node ID, the listed keys are removed, and the remaining rows are
		// written back in HashMap order; duplicate IDs in the file end up as one row.
		List<NodeInfoEntity> orgNodeInfoEntityList = getNodeInfo();
		List<NodeInfoEntity> newNodeInfoEntityList = null;
		Map<String, NodeInfoEntity> nodeInfoEntityMap = new HashMap<String, NodeInfoEntity>();
        Writer writer = null;
        
		for(NodeInfoEntity orgNodeInfoEntity : orgNodeInfoEntityList) {
			nodeInfoEntityMap.put(orgNodeInfoEntity.getNodeId(), orgNodeInfoEntity);
		}
		
		// Keys that are not in the file are ignored, and a key listed twice is harmless because
		// remove runs only while the key is still present; an empty key list rewrites the file
		// with the same rows.
		for(String deleteKey : deleteKeyList) {
			if(nodeInfoEntityMap.containsKey(deleteKey)) {
				nodeInfoEntityMap.remove(deleteKey);
			}
		}
		
		try {
			newNodeInfoEntityList = new ArrayList<NodeInfoEntity>(nodeInfoEntityMap.values());
			
            writer = Files.newBufferedWriter( Paths.get(nodeInfoCsv) );
            nodeInfoRepository.write(writer, newNodeInfoEntityList);
		}
		catch(Exception e)
		{ throw e; }
		finally {
			nodeInfoEntityMap.clear();
			nodeInfoEntityMap = null;
			
			if( writer != null ) {
				try {
					writer.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
	}
	// NodeInfo操作 END


	// PriorityInfo操作 START
	/**
	 * Priority情報テーブル情報取得
	 * @return 取得結果
	 * @throws Exception 取得失敗（IOException，CsvException）
	 */
	public synchronized List<PriorityInfoEntity> getPriorityInfo() throws Exception {
		// Returns the parsed priority rows in file order; a missing file throws and is not turned
		// into an empty list.
		List<PriorityInfoEntity> priorityInfoEntityList = null;
        Reader reader = null;

        try
        {
            reader = Files.newBufferedReader(Paths.get(priorityInfoCsv));
            priorityInfoEntityList = priorityInfoRepository.read(reader);

        }
        catch(Exception e)
        { throw e; }
        finally {
			if( reader != null ) {
				try {
					reader.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
        return priorityInfoEntityList;
	}

	/**
	 * Priority Info Idより情報取得
	 * @param priorityInfoId Priority Info ID
	 * @return 取得結果
	 * @throws Exception 取得失敗
	 */
	public synchronized PriorityInfoEntity getPriorityInfoByPriorityInfoId(String priorityInfoId) throws Exception {
		// Scans in file order and returns the first row whose priority info ID equals the
		// argument, or null; a null argument matches no row since the row's ID is the receiver of
		// equals.
		List<PriorityInfoEntity> priorityInfoEntityList = null;
		PriorityInfoEntity priorityInfoEntity = null;
        Reader reader = null;
        
        try
        {
            reader = Files.newBufferedReader(Paths.get(priorityInfoCsv));
            priorityInfoEntityList = priorityInfoRepository.read(reader);
            for(PriorityInfoEntity priorityInfo : priorityInfoEntityList) {
            	if(priorityInfo.getPriorityInfoId().equals(priorityInfoId)) {
            		priorityInfoEntity = priorityInfo;
            		break;
            	}
            }
        }
        catch(Exception e)
        { throw e; }
        finally {
			if( reader != null ) {
				try {
					reader.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}

		return priorityInfoEntity;
	}
	
	/**
	 * 登録用PriorityInfoId取得
	 * @param priorityInfoEntityList
	 * @return 登録用PriorityInfoId
	 */
	public synchronized int incrementPriorityId(List<PriorityInfoEntity> priorityInfoEntityList) {
		// Same rule as incrementNodeId on priority info IDs: IDs 2 and 5 give 6, an empty list
		// gives 1, empty IDs are skipped and a non-numeric ID throws NumberFormatException.
		int priorityInfoId = 0;
		
		for(PriorityInfoEntity priorityInfoEntity : priorityInfoEntityList) {
			if( !StringUtils.isEmpty(priorityInfoEntity.getPriorityInfoId()) ) {
				if(Integer.parseInt(priorityInfoEntity.getPriorityInfoId()) > priorityInfoId) {
					priorityInfoId = Integer.parseInt(priorityInfoEntity.getPriorityInfoId());
				}
			}
		}
		
		return ( priorityInfoId + 1 );
	}
	
	/**
	 * Priority情報テーブルにデータ挿入
	 * @param priorityInfoEntityList 挿入データ
	 * @throws Exception 入出力エラー、不正な値が設定された場合は例外
	 */
	public synchronized void insertPriorityInfo(List<PriorityInfoEntity> priorityInfoEntityList) throws Exception {
		// Numbers new rows like insertNodeInfo: the first gets the highest stored ID plus one and
		// each following row one more, and the rows are changed in place and appended after the
		// existing ones.
		List<PriorityInfoEntity> orgPriorityInfoEntityList = getPriorityInfo();
		List<PriorityInfoEntity> newPriorityInfoEntityList = new ArrayList<PriorityInfoEntity>();
		
		int priorityInfoId = 0;
		
		Writer writer = null;

		for(PriorityInfoEntity orgPriorityInfoEntity : orgPriorityInfoEntityList) {
			newPriorityInfoEntityList.add(orgPriorityInfoEntity);
		}

		for(PriorityInfoEntity paramPriorityInfoEntity : priorityInfoEntityList) {
			// The 0 test marks only the first argument row, because incrementPriorityId returns at
			// least 1 for IDs below Integer.MAX_VALUE.
			if(priorityInfoId == 0) {
				priorityInfoId = incrementPriorityId(orgPriorityInfoEntityList);
			} else {
				priorityInfoId++;
			}
			paramPriorityInfoEntity.setPriorityInfoId(String.valueOf(priorityInfoId));
			paramPriorityInfoEntity.setCreatedDatetime(DateUtils.getSystemDateTime());
			paramPriorityInfoEntity.setUpdateDatetime(DateUtils.getSystemDateTime());
			newPriorityInfoEntityList.add(paramPriorityInfoEntity);
		}
		
		try {
            writer = Files.newBufferedWriter( Paths.get(priorityInfoCsv) );
            priorityInfoRepository.write(writer, newPriorityInfoEntityList);
		}
		catch(Exception e)
		{ throw e; }
		finally {
			if( writer != null ) {
				try {
					writer.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Priority情報テーブルにデータ挿入
	 * @param priorityInfoEntity 挿入データ
	 * @throws Exception 入出力エラー、不正な値が設定された場合は例外
	 */
	public synchronized void insertPriorityInfo(PriorityInfoEntity priorityInfoEntity) throws Exception {
		// One-row form: the entity gets the highest stored priority info ID plus one, both
		// timestamps, and is appended last.
		List<PriorityInfoEntity> orgPriorityInfoEntityList = getPriorityInfo();
		List<PriorityInfoEntity> newPriorityInfoEntityList = new ArrayList<PriorityInfoEntity>();
		
		int priorityInfoId = 0;
		
		Writer writer = null;

		for(PriorityInfoEntity orgPriorityInfoEntity : orgPriorityInfoEntityList) {
			newPriorityInfoEntityList.add(orgPriorityInfoEntity);
		}

		priorityInfoId = incrementPriorityId(orgPriorityInfoEntityList);

		priorityInfoEntity.setPriorityInfoId(String.valueOf(priorityInfoId));
		priorityInfoEntity.setCreatedDatetime(DateUtils.getSystemDateTime());
		priorityInfoEntity.setUpdateDatetime(DateUtils.getSystemDateTime());
		newPriorityInfoEntityList.add(priorityInfoEntity);

		try {
            writer = Files.newBufferedWriter( Paths.get(priorityInfoCsv) );
            priorityInfoRepository.write(writer, newPriorityInfoEntityList);
		}
		catch(Exception e)
		{ throw e; }
		finally {
			if( writer != null ) {
				try {
					writer.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
	}

	/**
	 * Priority情報テーブルからデータ更新
	 * @param priorityInfoEntityList 更新データ
	 * @throws Exception
	 */
	public synchronized void updatePriorityInfo(List<PriorityInfoEntity> priorityInfoEntityList) throws Exception {
		// Matched rows keep their created time, new IDs are added only when the file has rows,
		// and the output is in HashMap order.
		List<PriorityInfoEntity> orgPriorityInfoEntityList = getPriorityInfo();
		List<PriorityInfoEntity> newPriorityInfoEntityList = null;
		// Keyed by priority info ID, so duplicate stored IDs collapse to one row and the file is
		// rewritten in HashMap order.
		Map<String, PriorityInfoEntity> priorityInfoEntityMap = new HashMap<String, PriorityInfoEntity>();
        Writer writer = null;
        
		for(PriorityInfoEntity orgPriorityInfoEntity : orgPriorityInfoEntityList) {
			priorityInfoEntityMap.put(orgPriorityInfoEntity.getPriorityInfoId(), orgPriorityInfoEntity);
			// Each file row is put under its ID before the arguments are checked, so an argument
			// whose ID matches a later file row may first be placed by the else branch, then be
			// overwritten by that file row, and finally be put back through the equal branch with
			// that row's created time.
			for(PriorityInfoEntity paramPriorityInfoEntity : priorityInfoEntityList) {
				if(orgPriorityInfoEntity.getPriorityInfoId().equals(paramPriorityInfoEntity.getPriorityInfoId())) {
					// Priority Info IDが登録済のデータと一致する場合はUpdate
					paramPriorityInfoEntity.setCreatedDatetime(orgPriorityInfoEntity.getCreatedDatetime());
					paramPriorityInfoEntity.setUpdateDatetime(DateUtils.getSystemDateTime());
					priorityInfoEntityMap.put(paramPriorityInfoEntity.getPriorityInfoId(), paramPriorityInfoEntity);
				} else {
					// Worked case: file IDs 1 and 2 and an argument with new ID 9. Row 1 adds it
					// with row 1's created time, and row 2 finds key 9 already there and leaves
					// it, so the file ends with three rows.
					if(priorityInfoEntityMap.containsKey(paramPriorityInfoEntity.getPriorityInfoId())) {
						// Priority Info IDはすでに追加済のため何もしない
					} else {
						// Priority Info IDが未登録の場合は追加
						paramPriorityInfoEntity.setCreatedDatetime(orgPriorityInfoEntity.getCreatedDatetime());
						paramPriorityInfoEntity.setUpdateDatetime(DateUtils.getSystemDateTime());
						priorityInfoEntityMap.put(paramPriorityInfoEntity.getPriorityInfoId(), paramPriorityInfoEntity);
					}
				}
			}
		}
		
		try {
			newPriorityInfoEntityList = new ArrayList<PriorityInfoEntity>(priorityInfoEntityMap.values());

            writer = Files.newBufferedWriter( Paths.get(priorityInfoCsv) );
            priorityInfoRepository.write(writer, newPriorityInfoEntityList);
		}
		catch(Exception e)
		{ throw e; }
		finally {
			priorityInfoEntityMap.clear();
			priorityInfoEntityMap = null;
			
			if( writer != null ) {
				try {
					writer.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
	}

	/**
	 * Priority情報テーブルからデータ削除
	 * @param deleteKeyList 削除対象のPriority ID
	 * @throws Exception 入出力エラー
	 */
	public synchronized void deletePriorityInfo(List<String> deleteKeyList) throws Exception {
		// Collects rows by priority info ID, removes the listed keys, ignores keys not present,
		// and writes the rest back in HashMap order.
		List<PriorityInfoEntity> orgPriorityInfoEntityList = getPriorityInfo();
		List<PriorityInfoEntity> newPriorityInfoEntityList = null;
		Map<String, PriorityInfoEntity> priorityInfoEntityMap = new HashMap<String, PriorityInfoEntity>();
        Writer writer = null;
        
		for(PriorityInfoEntity orgPriorityInfoEntity : orgPriorityInfoEntityList) {
			priorityInfoEntityMap.put(orgPriorityInfoEntity.getPriorityInfoId(), orgPriorityInfoEntity);
		}
		
		for(String deleteKey : deleteKeyList) {
			if(priorityInfoEntityMap.containsKey(deleteKey)) {
				priorityInfoEntityMap.remove(deleteKey);
			}
		}
		
		try {
			newPriorityInfoEntityList = new ArrayList<PriorityInfoEntity>(priorityInfoEntityMap.values());
			
            writer = Files.newBufferedWriter( Paths.get(priorityInfoCsv) );
            priorityInfoRepository.write(writer, newPriorityInfoEntityList);
		}
		catch(Exception e)
		{ throw e; }
		finally {
			priorityInfoEntityMap.clear();
			priorityInfoEntityMap = null;
			
			if( writer != null ) {
				try {
					writer.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
	}
	// PriorityInfo操作 END


	// GroupInfo操作 START
	/**
	 * Group情報テーブル情報取得
	 * @return 取得結果
	 * @throws Exception 取得失敗（IOException，CsvException）
	 */
	public synchronized List<GroupInfoEntity> getGroupInfo() throws Exception {
		// Returns the parsed group rows in file order; a missing file throws.
		List<GroupInfoEntity> groupInfoEntity = null;
        Reader reader = null;

        try
        {
            reader = Files.newBufferedReader(Paths.get(groupInfoCsv));
            groupInfoEntity = groupInfoRepository.read(reader);

        }
        catch(Exception e)
        { throw e; }
        finally {
			if( reader != null ) {
				try {
					reader.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
        return groupInfoEntity;
	}
	
	/**
	 * Group情報テーブルにデータ挿入
	 * @param groupInfoEntityList 挿入データ
	 * @throws Exception 入出力エラー、不正な値が設定された場合は例外
	 */
	public synchronized void insertGroupInfo(List<GroupInfoEntity> groupInfoEntityList) throws Exception {
		// Unlike nodes and priorities, group rows keep the group ID the caller set; only the two
		// timestamps are set before the rows are appended after the existing ones, and IDs are not
		// compared with the stored rows.
		List<GroupInfoEntity> orgGroupInfoEntityList = getGroupInfo();
		List<GroupInfoEntity> newGroupInfoEntityList = new ArrayList<GroupInfoEntity>();
		
		Writer writer = null;

		for(GroupInfoEntity orgGroupInfoEntity : orgGroupInfoEntityList) {
			newGroupInfoEntityList.add(orgGroupInfoEntity);
		}

		for(GroupInfoEntity paramGroupInfoEntity : groupInfoEntityList) {
			paramGroupInfoEntity.setCreatedDatetime(DateUtils.getSystemDateTime());
			paramGroupInfoEntity.setUpdateDatetime(DateUtils.getSystemDateTime());
			newGroupInfoEntityList.add(paramGroupInfoEntity);
		}
		
		try {
            writer = Files.newBufferedWriter( Paths.get(groupInfoCsv) );
            groupInfoRepository.write(writer, newGroupInfoEntityList);
		}
		catch(Exception e)
		{ throw e; }
		finally {
			if( writer != null ) {
				try {
					writer.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Group情報テーブルからデータ更新
	 * @param groupInfoEntityList 更新データ
	 * @throws Exception
	 */
	public synchronized void updateGroupInfo(List<GroupInfoEntity> groupInfoEntityList) throws Exception {
		// Same merge rules as updatePriorityInfo, keyed by group ID.
		List<GroupInfoEntity> orgGroupInfoEntityList = getGroupInfo();
		List<GroupInfoEntity> newGroupInfoEntityList = null;
		Map<String, GroupInfoEntity> groupInfoEntityMap = new HashMap<String, GroupInfoEntity>();
        Writer writer = null;
        
		// Keyed by group ID, so the file is rewritten in HashMap order and file rows sharing a
		// group ID end up as one row.
		for(GroupInfoEntity orgGroupInfoEntity : orgGroupInfoEntityList) {
			groupInfoEntityMap.put(orgGroupInfoEntity.getGroupId(), orgGroupInfoEntity);
			for(GroupInfoEntity paramGroupInfoEntity : groupInfoEntityList) {
				if(orgGroupInfoEntity.getGroupId().equals(paramGroupInfoEntity.getGroupId())) {
					// Group IDが登録済のデータと一致する場合はUpdate
					paramGroupInfoEntity.setCreatedDatetime(orgGroupInfoEntity.getCreatedDatetime());
					paramGroupInfoEntity.setUpdateDatetime(DateUtils.getSystemDateTime());
					groupInfoEntityMap.put(paramGroupInfoEntity.getGroupId(), paramGroupInfoEntity);
				} else {
					if(groupInfoEntityMap.containsKey(paramGroupInfoEntity.getGroupId())) {
						// Group IDはすでに追加済のため何もしない
					} else {
						// Group IDが未登録の場合は追加
						paramGroupInfoEntity.setCreatedDatetime(orgGroupInfoEntity.getCreatedDatetime());
						paramGroupInfoEntity.setUpdateDatetime(DateUtils.getSystemDateTime());
						groupInfoEntityMap.put(paramGroupInfoEntity.getGroupId(), paramGroupInfoEntity);
					}
				}
			}
		}
		
		try {
			newGroupInfoEntityList = new ArrayList<GroupInfoEntity>(groupInfoEntityMap.values());

            writer = Files.newBufferedWriter( Paths.get(groupInfoCsv) );
            groupInfoRepository.write(writer, newGroupInfoEntityList);
		}
		catch(Exception e)
		{ throw e; }
		finally {
			groupInfoEntityMap.clear();
			groupInfoEntityMap = null;
			
			if( writer != null ) {
				try {
					writer.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Group情報テーブルからデータ削除
	 * @param deleteKeyList 削除対象のGroup ID
	 * @throws Exception 入出力エラー
	 */
	public synchronized void deleteGroupInfo(List<String> deleteKeyList) throws Exception {
		// Collects rows by group ID, removes the listed keys, ignores keys not present, and writes
		// the rest back in HashMap order.
		List<GroupInfoEntity> orgGroupInfoEntityList = getGroupInfo();
		List<GroupInfoEntity> newGroupInfoEntityList = null;
		Map<String, GroupInfoEntity> groupInfoEntityMap = new HashMap<String, GroupInfoEntity>();
        Writer writer = null;
        
		for(GroupInfoEntity orgGroupInfoEntity : orgGroupInfoEntityList) {
			groupInfoEntityMap.put(orgGroupInfoEntity.getGroupId(), orgGroupInfoEntity);
		}
		
		for(String deleteKey : deleteKeyList) {
			if(groupInfoEntityMap.containsKey(deleteKey)) {
				groupInfoEntityMap.remove(deleteKey);
			}
		}
		
		try {
			newGroupInfoEntityList = new ArrayList<GroupInfoEntity>(groupInfoEntityMap.values());
			
            writer = Files.newBufferedWriter( Paths.get(groupInfoCsv) );
            groupInfoRepository.write(writer, newGroupInfoEntityList);
		}
		catch(Exception e)
		{ throw e; }
		finally {
			groupInfoEntityMap.clear();
			groupInfoEntityMap = null;
			
			if( writer != null ) {
				try {
					writer.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
	}
	// GroupInfo操作 END
	
	
	// ScriptInfo操作 START
	/**
	 * Script情報テーブル情報取得
	 * @return 取得結果
	 * @throws Exception 取得失敗（IOException，CsvException）
	 */
	public synchronized List<ScriptInfoEntity> getScriptInfo() throws Exception {
		// Returns the parsed script rows in file order; a missing file throws.
		List<ScriptInfoEntity> scriptInfoEntityList = null;
        Reader reader = null;

        try
        {
            reader = Files.newBufferedReader(Paths.get(scriptInfoCsv));
            scriptInfoEntityList = scriptInfoRepository.read(reader);

        }
        catch(Exception e)
        { throw e; }
        finally {
			if( reader != null ) {
				try {
					reader.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
        return scriptInfoEntityList;
	}

	/**
	 * Scriptid指定情報取得
	 * @param scriptId script id
	 * @return 取得結果
	 * @throws Exception 取得失敗
	 */
	public synchronized ScriptInfoEntity getScriptInfo(String scriptId) throws Exception {
		// Reads the whole file through getScriptInfo and returns the first row whose script ID
		// equals scriptId, or null; here scriptId is the receiver of equals, so a null argument
		// throws NullPointerException.
		ScriptInfoEntity scriptInfoEntity = null;
		List<ScriptInfoEntity> items = getScriptInfo();
		for(ScriptInfoEntity scriptInfo : items) {
			if(scriptId.equals(scriptInfo.getScriptId())) {
				scriptInfoEntity = scriptInfo;
				break;
			}
		}

		return scriptInfoEntity;
	}

	/**
	 * 登録用ScriptId取得
	 * @param scriptInfoEntityList
	 * @return 登録用ScriptId
	 */
	public synchronized String incrementScriptId(List<ScriptInfoEntity> scriptInfoEntityList) {
		// Only IDs that start with the user prefix U count: the digits after it are parsed and the
		// largest plus one is returned with the prefix. Example: U3, S9, U12 and a bare U give
		// U13, and a list with no U IDs gives U1.
		int max = 0;
		String number = "";
		String scriptIdStr = "";

		// substring(0, 1) needs at least one character, so an empty script ID throws
		// StringIndexOutOfBoundsException; the prefix test is case-sensitive, so an ID starting
		// with a lower-case u is not counted.
		for(ScriptInfoEntity scriptInfoEntity : scriptInfoEntityList) {
			// scriptIdの先頭がUの場合のみカウントアップ
			scriptIdStr = scriptInfoEntity.getScriptId().substring(0, 1);
			if( scriptIdStr.equals(USER_SCRIPT_ID_HEAD) ) {
				// A bare U leaves number empty and is skipped, while U followed by non-digits
				// makes parseInt throw NumberFormatException.
				number = scriptInfoEntity.getScriptId().substring(1);
				if( ! StringUtils.isEmpty(number)) {
					if( Integer.parseInt(number) > max ) {
						max = Integer.parseInt(number);
					}
				}
			}
		}

		return USER_SCRIPT_ID_HEAD + String.valueOf((max + 1));
	}

	/**
	 * Script情報テーブルにデータ挿入
	 * @param scriptInfoEntityList 挿入データ
	 * @throws Exception 入出力エラー、不正な値が設定された場合は例外
	 */
	public synchronized void insertScriptInfo(List<ScriptInfoEntity> scriptInfoEntityList) throws Exception {
		List<ScriptInfoEntity> orgScriptInfoEntityList = getScriptInfo();
		List<ScriptInfoEntity> newScriptInfoEntityList = new ArrayList<ScriptInfoEntity>();

		String scriptId = "0";

		Writer writer = null;

		for(ScriptInfoEntity orgScriptInfoEntity : orgScriptInfoEntityList) {
			newScriptInfoEntityList.add(orgScriptInfoEntity);
		}

		for(ScriptInfoEntity paramScriptInfoEntity : scriptInfoEntityList) {
			// scriptId starts as the literal 0, and == compares references: it holds only while
			// scriptId still refers to that literal, which is the case for the first argument row
			// only, because every later value is a newly built string.
			if(scriptId == "0") {
				scriptId = incrementScriptId(orgScriptInfoEntityList);
			} else {
				// 先頭文字を除いた番号部分をカウントアップ
				scriptId = USER_SCRIPT_ID_HEAD + String.valueOf(Integer.parseInt(scriptId.substring(1)) + 1);
			}
			// Example: a highest stored U ID of U12 and two new rows gives U13, then U14. Any
			// script IDs the caller set are overwritten.
			paramScriptInfoEntity.setScriptId(scriptId);
			paramScriptInfoEntity.setCreatedDatetime(DateUtils.getSystemDateTime());
			paramScriptInfoEntity.setUpdateDatetime(DateUtils.getSystemDateTime());
			newScriptInfoEntityList.add(paramScriptInfoEntity);
		}

		try {
            writer = Files.newBufferedWriter( Paths.get(scriptInfoCsv) );
            scriptInfoRepository.write(writer, newScriptInfoEntityList);
		}
		catch(Exception e)
		{ throw e; }
		finally {
			if( writer != null ) {
				try {
					writer.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
	}

	/**
	 * Script情報テーブルからデータ更新
	 * @param scriptInfoEntityList 更新データ
	 * @throws Exception
	 */
	public synchronized void updateScriptInfo(List<ScriptInfoEntity> scriptInfoEntityList) throws Exception {
		// Same merge rules as updatePriorityInfo, keyed by script ID.
		List<ScriptInfoEntity> orgScriptInfoEntityList = getScriptInfo();
		List<ScriptInfoEntity> newScriptInfoEntityList = null;
		Map<String, ScriptInfoEntity> scriptInfoEntityMap = new HashMap<String, ScriptInfoEntity>();
        Writer writer = null;

		// Keyed by script ID: matched rows keep the stored created time, duplicate stored IDs
		// collapse, and the file is rewritten in HashMap order.
		for(ScriptInfoEntity orgScriptInfoEntity : orgScriptInfoEntityList) {
			scriptInfoEntityMap.put(orgScriptInfoEntity.getScriptId(), orgScriptInfoEntity);
			for(ScriptInfoEntity paramScriptInfoEntity : scriptInfoEntityList) {
				if(orgScriptInfoEntity.getScriptId().equals(paramScriptInfoEntity.getScriptId())) {
					// ScriptIdが登録済のデータと一致する場合はUpdate
					paramScriptInfoEntity.setCreatedDatetime(orgScriptInfoEntity.getCreatedDatetime());
					paramScriptInfoEntity.setUpdateDatetime(DateUtils.getSystemDateTime());
					scriptInfoEntityMap.put(paramScriptInfoEntity.getScriptId(), paramScriptInfoEntity);
				} else {
					if(scriptInfoEntityMap.containsKey(paramScriptInfoEntity.getScriptId())) {
						// ScriptIdはすでに追加済のため何もしない
					} else {
						// ScriptIdが未登録の場合は追加
						paramScriptInfoEntity.setCreatedDatetime(orgScriptInfoEntity.getCreatedDatetime());
						paramScriptInfoEntity.setUpdateDatetime(DateUtils.getSystemDateTime());
						scriptInfoEntityMap.put(paramScriptInfoEntity.getScriptId(), paramScriptInfoEntity);
					}
				}
			}
		}

		try {
			newScriptInfoEntityList = new ArrayList<ScriptInfoEntity>(scriptInfoEntityMap.values());

            writer = Files.newBufferedWriter( Paths.get(scriptInfoCsv) );
            scriptInfoRepository.write(writer, newScriptInfoEntityList);
		}
		catch(Exception e)
		{ throw e; }
		finally {
			scriptInfoEntityMap.clear();
			scriptInfoEntityMap = null;

			if( writer != null ) {
				try {
					writer.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
	}

	/**
	 * Script情報テーブルからデータ削除
	 * @param deleteKeyList 削除対象のScript ID
	 * @throws Exception 入出力エラー
	 */
	public synchronized void deleteScriptInfo(List<String> deleteKeyList) throws Exception {
		// Collects rows by script ID, removes the listed keys, ignores keys not present, and
		// writes the rest back in HashMap order.
		List<ScriptInfoEntity> orgScriptInfoEntityList = getScriptInfo();
		List<ScriptInfoEntity> newScriptInfoEntityList = null;
		Map<String, ScriptInfoEntity> scriptInfoEntityMap = new HashMap<String, ScriptInfoEntity>();
        Writer writer = null;

		for(ScriptInfoEntity orgScriptInfoEntity : orgScriptInfoEntityList) {
			scriptInfoEntityMap.put(orgScriptInfoEntity.getScriptId(), orgScriptInfoEntity);
		}

		for(String deleteKey : deleteKeyList) {
			if(scriptInfoEntityMap.containsKey(deleteKey)) {
				scriptInfoEntityMap.remove(deleteKey);
			}
		}

		try {
			newScriptInfoEntityList = new ArrayList<ScriptInfoEntity>(scriptInfoEntityMap.values());

            writer = Files.newBufferedWriter( Paths.get(scriptInfoCsv) );
            scriptInfoRepository.write(writer, newScriptInfoEntityList);
		}
		catch(Exception e)
		{ throw e; }
		finally {
			scriptInfoEntityMap.clear();
			scriptInfoEntityMap = null;

			if( writer != null ) {
				try {
					writer.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
	}
	// ScriptInfo操作 END
	
	
	// UserInfo操作 START
	/**
	 * User情報テーブル情報取得
	 * @return 取得結果
	 * @throws Exception 取得失敗（IOException，CsvException）
	 */
	public synchronized List<UserInfoEntity> getUserInfo() throws Exception {
		// Returns the parsed user rows in file order; a missing file throws.
		List<UserInfoEntity> userInfoEntityList = null;
        Reader reader = null;

        try
        {
            reader = Files.newBufferedReader(Paths.get(userInfoCsv));
            userInfoEntityList = userInfoRepository.read(reader);

        }
        catch(Exception e)
        { throw e; }
        finally {
			if( reader != null ) {
				try {
					reader.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
        return userInfoEntityList;
	}
	
	/**
	 * User ID指定パスワードを取得
	 * @param userId user id
	 * @return 取得結果
	 * @throws Exception 取得失敗（IOException，CsvException）
	 */
	public synchronized String getPassword(String userId) throws Exception {
		// Returns the stored password of the first row whose user ID equals userId, or null when
		// none matches. The ID is compared as given, with no CipherService step, so it must
		// already be in the form the file holds.
		List<UserInfoEntity> userInfoEntityList = null;
        Reader reader = null;
        String password = null;

        try
        {
            reader = Files.newBufferedReader(Paths.get(userInfoCsv));
            userInfoEntityList = userInfoRepository.read(reader);
            for(UserInfoEntity userInfoEntity : userInfoEntityList) {
            	if(userInfoEntity.getUserId().equals(userId)) {
            		password = userInfoEntity.getPassword();
            		break;
            	}
            }

        }
        catch(Exception e)
        { throw e; }
        finally {
			if( reader != null ) {
				try {
					reader.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
        return password;
	}

	/**
	 * User ID指定権限コードを取得
	 * @param userId user id
	 * @return 取得結果
	 * @throws Exception 取得失敗（IOException，CsvException）
	 */
	public synchronized String getAuthority(String userId) throws Exception {
		// Same lookup as getPassword but returns the authority code of the first matching row, or
		// null when no user ID matches.
		List<UserInfoEntity> userInfoEntityList = null;
        Reader reader = null;
        String authorityCode = null;

        try
        {
            reader = Files.newBufferedReader(Paths.get(userInfoCsv));
            userInfoEntityList = userInfoRepository.read(reader);
            for(UserInfoEntity userInfoEntity : userInfoEntityList) {
            	if(userInfoEntity.getUserId().equals(userId)) {
            		authorityCode = userInfoEntity.getAuthorityCode();
            		break;
            	}
            }

        }
        catch(Exception e)
        { throw e; }
        finally {
			if( reader != null ) {
				try {
					reader.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
        return authorityCode;
	}
	
	/**
	 * User情報テーブルにデータ挿入
	 * @param userInfoEntityList 挿入データ
	 * @throws Exception 入出力エラー、不正な値が設定された場合は例外
	 */
	public synchronized void insertUserInfo(List<UserInfoEntity> userInfoEntityList) throws Exception {
		// Rows are appended as given and only the two timestamps are set; user IDs are neither
		// generated nor compared with the stored rows.
		List<UserInfoEntity> orgUserInfoEntityList = getUserInfo();
		List<UserInfoEntity> newUserInfoEntityList = new ArrayList<UserInfoEntity>();
		
		Writer writer = null;

		for(UserInfoEntity orgUserInfoEntity : orgUserInfoEntityList) {
			newUserInfoEntityList.add(orgUserInfoEntity);
		}

		for(UserInfoEntity paramUserInfoEntity : userInfoEntityList) {
			paramUserInfoEntity.setCreatedDatetime(DateUtils.getSystemDateTime());
			paramUserInfoEntity.setUpdateDatetime(DateUtils.getSystemDateTime());
			newUserInfoEntityList.add(paramUserInfoEntity);
		}
		
		try {
            writer = Files.newBufferedWriter( Paths.get(userInfoCsv) );
            userInfoRepository.write(writer, newUserInfoEntityList);
		}
		catch(Exception e)
		{ throw e; }
		finally {
			if( writer != null ) {
				try {
					writer.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * User情報テーブルからデータ更新
	 * @param userInfoEntity 更新データ
	 * @param userId 更新対象のUser ID（暗号化前）
	 * @throws Exception
	 */
	public synchronized void updateUserInfo(UserInfoEntity userInfoEntity, String userId) throws Exception {
		// Keeps file order: each row whose stored user ID equals CipherService.encrypt(userId) is
		// replaced by the argument carrying that row's created time, and the other rows are
		// copied. With no match the file is rewritten with the same rows and the argument is not
		// added.
		List<UserInfoEntity> orgUserInfoEntityList = getUserInfo();
		List<UserInfoEntity> newUserInfoEntityList = new ArrayList<UserInfoEntity>();
        Writer writer = null;
        
		for(UserInfoEntity orgUserInfoEntity : orgUserInfoEntityList) {
			// encrypt runs again for each row. The argument's own user ID field is written as it
			// stands and is not taken from userId.
			if(orgUserInfoEntity.getUserId().equals(CipherService.encrypt(userId))) {
				userInfoEntity.setCreatedDatetime(orgUserInfoEntity.getCreatedDatetime());
				userInfoEntity.setUpdateDatetime(DateUtils.getSystemDateTime());
				newUserInfoEntityList.add(userInfoEntity);
			} else {
				newUserInfoEntityList.add(orgUserInfoEntity);
			}
		}
		
		try {
            writer = Files.newBufferedWriter( Paths.get(userInfoCsv) );
            userInfoRepository.write(writer, newUserInfoEntityList);
		}
		catch(Exception e)
		{ throw e; }
		finally {
			if( writer != null ) {
				try {
					writer.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * User情報テーブルからデータ削除
	 * @param deleteKeyList 削除対象のUser ID
	 * @throws Exception 入出力エラー
	 */
	public synchronized void deleteUserInfo(List<String> deleteKeyList) throws Exception {
		// Keys are matched directly against the stored user IDs, without the CipherService.encrypt
		// step that updateUserInfo applies, and the remaining rows are written back in HashMap
		// order.
		List<UserInfoEntity> orgUserInfoEntityList = getUserInfo();
		List<UserInfoEntity> newUserInfoEntityList = null;
		Map<String, UserInfoEntity> userInfoEntityMap = new HashMap<String, UserInfoEntity>();
        Writer writer = null;
        
		for(UserInfoEntity orgUserInfoEntity : orgUserInfoEntityList) {
			userInfoEntityMap.put(orgUserInfoEntity.getUserId(), orgUserInfoEntity);
		}
		
		for(String deleteKey : deleteKeyList) {
			if(userInfoEntityMap.containsKey(deleteKey)) {
				userInfoEntityMap.remove(deleteKey);
			}
		}
		
		try {
			newUserInfoEntityList = new ArrayList<UserInfoEntity>(userInfoEntityMap.values());
			
            writer = Files.newBufferedWriter( Paths.get(userInfoCsv) );
            userInfoRepository.write(writer, newUserInfoEntityList);
		}
		catch(Exception e)
		{ throw e; }
		finally {
			userInfoEntityMap.clear();
			userInfoEntityMap = null;
			
			if( writer != null ) {
				try {
					writer.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
	}
	// UserInfo操作 END
	
	// SystemInfo操作 START
	/**
	 * System情報テーブル情報取得
	 * @return 取得結果
	 * @throws Exception 取得失敗（IOException，CsvException）
	 */
	public synchronized SystemInfoEntity getSystemInfo() throws Exception {
		// The table must hold exactly one row: an empty file or one with several rows throws, so
		// this method never returns null.
		SystemInfoEntity systemInfoEntity = null;
        Reader reader = null;

        try
        {
            reader = Files.newBufferedReader(Paths.get(systemInfoCsv));
            List<SystemInfoEntity> systemInfoEntityList = systemInfoRepository.read(reader);
            if(systemInfoEntityList.size() != 1) {
            	// List件数が1件以外の場合はエラーとする
            	throw new Exception("System information table is invalid");
            }
            
            systemInfoEntity = systemInfoEntityList.get(0);
        }
        catch(Exception e)
        { throw e; }
        finally {
			if( reader != null ) {
				try {
					reader.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
        return systemInfoEntity;
	}

	/**
	 * System情報テーブルにデータ挿入
	 * @param systemInfoEntity 挿入データ
	 * @throws Exception 入出力エラー、不正な値が設定された場合は例外
	 */
	public synchronized void insertSystemInfo(SystemInfoEntity systemInfoEntity) throws Exception {
		// Does not read the file: the single argument row replaces whatever the file held, with
		// both timestamps set to now.
		List<SystemInfoEntity> newSystemInfoEntityList = new ArrayList<SystemInfoEntity>();
		
		Writer writer = null;

		systemInfoEntity.setCreatedDatetime(DateUtils.getSystemDateTime());
		systemInfoEntity.setUpdateDatetime(DateUtils.getSystemDateTime());
		newSystemInfoEntityList.add(systemInfoEntity);
		
		try {
            writer = Files.newBufferedWriter( Paths.get(systemInfoCsv) );
            systemInfoRepository.write(writer, newSystemInfoEntityList);
		}
		catch(Exception e)
		{ throw e; }
		finally {
			if( writer != null ) {
				try {
					writer.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * System情報テーブルからデータ更新
	 * @param systemInfoEntity 更新データ
	 * @throws Exception
	 */
	public synchronized void updateSystemInfo(SystemInfoEntity systemInfoEntity) throws Exception {
		// Also overwrites the file with only this row, but sets just the update time, so the
		// created time written is whatever the argument already carries.
		List<SystemInfoEntity> newSystemInfoEntityList = new ArrayList<SystemInfoEntity>();
        Writer writer = null;

		systemInfoEntity.setUpdateDatetime(DateUtils.getSystemDateTime());
		newSystemInfoEntityList.add(systemInfoEntity);
		
		try {
            writer = Files.newBufferedWriter( Paths.get(systemInfoCsv) );
            systemInfoRepository.write(writer, newSystemInfoEntityList);
		}
		catch(Exception e)
		{ throw e; }
		finally {
			if( writer != null ) {
				try {
					writer.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
	}
	// SystemInfo操作 END
	
	
	
	/**
	 * Node情報テーブル情報取得
	 * @return 取得結果
	 * @throws Exception 取得失敗（IOException，CsvException）
	 */
	public static synchronized List<NodeInfoEntity> getNodeInfoByFilePath(String filePath) throws Exception {
		// Reads a node table from any given path with the shared static repository, locking the
		// class object instead of the instance.
		List<NodeInfoEntity> nodeInfoEntityList = null;
        Reader reader = null;

        try
        {
            reader = Files.newBufferedReader(Paths.get(filePath));
            nodeInfoEntityList = nodeInfoRepository.read(reader);

        }
        catch(Exception e)
        { throw e; }
        finally {
			if( reader != null ) {
				try {
					reader.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
        return nodeInfoEntityList;
	}
	
	/**
	 * Priority情報テーブル情報取得
	 * @return 取得結果
	 * @throws Exception 取得失敗（IOException，CsvException）
	 */
	public static synchronized List<PriorityInfoEntity> getPriorityInfoByFilePath(String filePath) throws Exception {
		// Reads a priority table from the given path; like the other static readers it relies on
		// getInstance having created the repository first.
		List<PriorityInfoEntity> priorityInfoEntityList = null;
        Reader reader = null;

        try
        {
            reader = Files.newBufferedReader(Paths.get(filePath));
            priorityInfoEntityList = priorityInfoRepository.read(reader);

        }
        catch(Exception e)
        { throw e; }
        finally {
			if( reader != null ) {
				try {
					reader.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
        return priorityInfoEntityList;
	}

	/**
	 * Group情報テーブル情報取得
	 * @return 取得結果
	 * @throws Exception 取得失敗（IOException，CsvException）
	 */
	public static synchronized List<GroupInfoEntity> getGroupInfoByFilePath(String filePath) throws Exception {
		// Reads a group table from the given path with the static group repository.
		List<GroupInfoEntity> groupInfoEntity = null;
        Reader reader = null;

        try
        {
            reader = Files.newBufferedReader(Paths.get(filePath));
            groupInfoEntity = groupInfoRepository.read(reader);

        }
        catch(Exception e)
        { throw e; }
        finally {
			if( reader != null ) {
				try {
					reader.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
        return groupInfoEntity;
	}

	/**
	 * User情報テーブル情報取得
	 * @return 取得結果
	 * @throws Exception 取得失敗（IOException，CsvException）
	 */
	public static synchronized List<UserInfoEntity> getUserInfoByFilePath(String filePath) throws Exception {
		// Reads a user table from the given path with the static user repository.
		List<UserInfoEntity> userInfoEntityList = null;
        Reader reader = null;

        try
        {
            reader = Files.newBufferedReader(Paths.get(filePath));
            userInfoEntityList = userInfoRepository.read(reader);

        }
        catch(Exception e)
        { throw e; }
        finally {
			if( reader != null ) {
				try {
					reader.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
        return userInfoEntityList;
	}
	
	/**
	 * System情報テーブル情報取得
	 * @return 取得結果
	 * @throws Exception 取得失敗（IOException，CsvException）
	 */
	public static synchronized SystemInfoEntity getSystemInfoByFilePath(String filePath) throws Exception {
		// Same one-row rule as getSystemInfo, applied to the file at the given path: any row count
		// other than one throws.
		SystemInfoEntity systemInfoEntity = null;
        Reader reader = null;

        try
        {
            reader = Files.newBufferedReader(Paths.get(filePath));
            List<SystemInfoEntity> systemInfoEntityList = systemInfoRepository.read(reader);
            if(systemInfoEntityList.size() != 1) {
            	// List件数が1件以外の場合はエラーとする
            	throw new Exception("System information table is invalid");
            }
            
            systemInfoEntity = systemInfoEntityList.get(0);
        }
        catch(Exception e)
        { throw e; }
        finally {
			if( reader != null ) {
				try {
					reader.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
        return systemInfoEntity;
	}

	/**
	 * Script情報テーブル情報取得
	 * @return 取得結果
	 * @throws Exception 取得失敗（IOException，CsvException）
	 */
	public static synchronized List<ScriptInfoEntity> getScriptInfoByFilePath(String filePath) throws Exception {
		// Reads a script table from the given path with the static script repository.
		List<ScriptInfoEntity> scriptInfoEntityList = null;
        Reader reader = null;

        try
        {
            reader = Files.newBufferedReader(Paths.get(filePath));
            scriptInfoEntityList = scriptInfoRepository.read(reader);

        }
        catch(Exception e)
        { throw e; }
        finally {
			if( reader != null ) {
				try {
					reader.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}
        return scriptInfoEntityList;
	}

	/**
	 * Reads every mode row in file order with the same open, read and close steps as the other
	 * table readers; a missing file throws.
	 */
	public synchronized List<ModeInfoEntity> getModeList() throws Exception
	{
		List<ModeInfoEntity> modeInfoEntityList = null;
        Reader reader = null;

        try
        {
            reader = Files.newBufferedReader(Paths.get(modeInfoCsv));
            modeInfoEntityList = modeInfoRepository.read(reader);

        }
        catch(Exception e)
        { throw e; }
        finally {
			if( reader != null ) {
				try {
					reader.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}

        return modeInfoEntityList;
	}

	public synchronized ModeInfoEntity getModeInfo(String modeId) throws Exception
	{
		List<ModeInfoEntity> modeInfoEntityList;
		ModeInfoEntity rtnModeInfo;

		modeInfoEntityList = getModeList();

		// findFirst keeps the first row with that mode ID in file order, and orElse(null) gives
		// null when none matches; a null modeId matches no row.
		rtnModeInfo = modeInfoEntityList.stream().filter(info ->  info.getModeId().equals(modeId)).findFirst().orElse(null);

		return rtnModeInfo;
	}

	public synchronized ModeInfoDto getModeInfoDto(String modeId) throws Exception
	{
		ModeInfoEntity modeInfoEntity;
		ModeInfoDto rtnModeInfo;

		modeInfoEntity = getModeInfo(modeId);

		// ModelMapper builds a new ModeInfoDto and copies into it the properties it can match
		// between the two types.
		rtnModeInfo = modelMapper.map(modeInfoEntity, ModeInfoDto.class);

		return rtnModeInfo;
	}

	public synchronized void updateModeInfo(ModeInfoEntity modeInfoEntity) throws Exception
	{
		Writer writer = null;

		// The update time is set on the argument before the file is read, so the argument carries
		// it even if reading then fails.
		modeInfoEntity.setUpdateDatetime(DateUtils.getSystemDateTime());

		List<ModeInfoEntity> modeInfoEntityList = getModeList();
		
		//ModeIDが一致するエンティティを対象のものに更新して、リストを作り直す
		List<ModeInfoEntity> updateList = modeInfoEntityList.stream().map(info -> info.getModeId().equals(modeInfoEntity.getModeId()) ? modeInfoEntity : info ).collect(Collectors.toList());
		
		// updateList keeps file order and length: each row with the argument's mode ID is replaced
		// by the argument itself, so with no match the file is rewritten unchanged and no row is
		// added.
		try {
			writer = Files.newBufferedWriter( Paths.get(modeInfoCsv) );
            modeInfoRepository.write(writer, updateList);
		}
		catch(Exception e)
		{ throw e; }
		finally {
			if( writer != null ) {
				try {
					writer.close();
				} catch (IOException e) {
					systemLogger.trace(e.getMessage());
				}
			}
		}

	}
}
