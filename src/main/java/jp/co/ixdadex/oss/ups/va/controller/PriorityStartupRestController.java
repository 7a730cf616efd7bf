/*
 * Serves a GET endpoint that turns the saved startup-priority records into Gantt chart rows, a
 * status message and a total processing time for the startup priority screen. The handler reads
 * node, priority, group and script lists through csvUtilService and keeps only the kinds of rows
 * that can be charted. It orders them by start order, and within each run of adjacent rows sharing
 * a group id, by order in group and then host name. It then walks the ordered list once, with a
 * running total of start times that fixes each bar's start and end, so bars must be built in list
 * order. Finally it picks a message from the shared startup flags and formats the total as hours
 * and minutes; node, group and script labels pass through a byte-based truncation helper that also
 * inserts an HTML line break.
 */
package jp.co.ixdadex.oss.ups.va.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import jp.co.ixdadex.oss.ups.va.common.SharedInfo;
import jp.co.ixdadex.oss.ups.va.controller.common.BaseController;
import jp.co.ixdadex.oss.ups.va.dto.GanttDataDto;
import jp.co.ixdadex.oss.ups.va.dto.NodePriorityDto;
import jp.co.ixdadex.oss.ups.va.dto.PriorityRestReturnDto;
import jp.co.ixdadex.oss.ups.va.dto.Series;
import jp.co.ixdadex.oss.ups.va.entity.GroupInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.PriorityInfoEntity;
import jp.co.ixdadex.oss.ups.va.entity.ScriptInfoEntity;

import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 起動優先制御_ガントデータ取得用RESTコントローラ
 *
 */

@RestController
public class PriorityStartupRestController extends BaseController {
	
	// 設定・復旧優先順位情報.種別区分
	private final String TYPE_CODE_VIRTUAL_MACHINE = "2"; // 2=仮想マシン
	private final String TYPE_CODE_MANAGING_SOFTWARE = "3"; // 3=管理ソフトウェア
	private final String TYPE_CODE_SCRIPT = "6"; // 6=スクリプト

	// 設定・復旧優先順位情報.種別区分(時刻項目)
	private final String TYPE_CODE_HA_VALID = "10"; // 10=HA有効化
	/**
	 * Time-item rows get a fixed label instead of a name looked up from nodes or scripts, and
	 * advance the running total by their own start time.
	 */
	private final String TYPE_CODE_DRS_VALID = "11"; // 11=DRS有効化
	private final String TYPE_CODE_ASYNC_DR_RESTART = "12"; // 12=AsyncDRリスタート
	private final String TYPE_CODE_NUTANIX_FILES_STARTUP = "14"; // 14=NutanixFiles起動

	// 設定・復旧優先順位情報.起動結果
	private final String START_RESULT_SUCCESS = "1"; // 1=成功
	/**
	 * A start result outside these four codes matches no case in the color switches, so no color
	 * is set on that bar.
	 */
	private final String START_RESULT_PAST = "2"; // 2=スキップ
	private final String START_RESULT_ERROR = "3"; // 3=エラー
	private final String START_RESULT_TIMEOUT = "4"; // 4=タイムアウト

	// ガントチャートの色
	private final String COLOR_CODE_SUCCESS = "#9999ff"; // #9999ff=紫
	private final String COLOR_CODE_PAST = "#ccccff"; // #ccccff=青
	private final String COLOR_CODE_ERROR = "#ff6600"; // #ff6600=オレンジ
	private final String COLOR_CODE_TIMEOUT = "#ffff66"; // #ffff66=黄

	// 一行あたりの最大バイト数
	private final int MAX_BYTES_NORMAL = 80;
	/**
	 * The 40-byte limit applies to group names and to host names shown as bars inside a group row;
	 * the 80-byte limit applies to single node and script labels.
	 */
	private final int MAX_BYTES_GROUP = 40;

	/**
	 * Compared against both the normal and the test startup values from SharedInfo; node refresh
	 * on either side takes precedence over every other state.
	 */
	private final int PROCESSING_FLAG_NODE_REFRESH_RUNNING = 1; // 1=ノード情報更新中
	private final int PROCESSING_FLAG_RUNNING = 2; // 2＝起動処理中
	private final int PROCESSING_FLAG_COMPLETE = 3; // 3=起動処理終了

	/**
	 * Added once for each earlier row in a run of equal in-group order, so the row at position n
	 * of the run (counting from 0) gets n times 0.008 added to its start time before its end is
	 * rounded up.
	 */
	private final double SAME_DELAY_TIME = 0.008; // 同グループ同順位遅れ時間

	/**
	 * Keys looked up through the message source with Locale.JAPAN; a state matching none of the
	 * flags leaves the message null.
	 */
	private final String MESSAGE_NODE_REFRESH_RUNNING = "200404"; // 200404=ノード情報リフレッシュ中
	private final String MESSAGE_TEST_STARTUP_RUNNING = "200503"; // 200503=テスト起動処理中
	private final String MESSAGE_STARTUP_RUNNING = "200504"; // 200504=起動処理中
	private final String MESSAGE_TEST_STARTUPCOMPLETE = "200505"; // 200505=テスト起動処理終了後
	private final String MESSAGE_STARTUP_COMPLETE = "200506"; // 200506=起動処理終了後

	/**
	 * コンストラクタ
	 */
	public PriorityStartupRestController() {
		super(PriorityStartupRestController.class);
	}

	/**
	 * 起動優先制御ガントデータ取得処理
	 *
	 * @return	PriorityRestReturnDto 起動優先制御画面返却値
	 * @throws	Exception
	 */
	@GetMapping("/priority/startup/gantdata")
	public PriorityRestReturnDto priorityStartupGantdata() throws Exception {
		// Takes the handler's own name from an anonymous class's enclosing method, so the start
		// and end log lines carry it without a literal.
		final String methodName = new Object(){}.getClass().getEnclosingMethod().getName();
		this.systemLogger.debug(methodName, "start");
		// 手順１
		// ノード情報を取得
		List<NodeInfoEntity> nodeInfoList = new ArrayList<>();
		// Each request calls the service for all four lists; the empty lists created just before
		// are replaced by its results.
		nodeInfoList = this.csvUtilService.getNodeInfo();

		// 手順２
		// 設定・復旧優先順位情報を取得
		List<PriorityInfoEntity> priorityInfoList = new ArrayList<>();
		priorityInfoList = this.csvUtilService.getPriorityInfo();

		// グループ情報を取得

		List<GroupInfoEntity> groupInfoList = new ArrayList<>();
		groupInfoList = this.csvUtilService.getGroupInfo();

		// スクリプト情報を取得

		List<ScriptInfoEntity> scriptInfoList = new ArrayList<>();
		scriptInfoList = this.csvUtilService.getScriptInfo();

		// 設定・復旧優先順位情報を、種別区分が仮想マシン、管理ソフトウェア、スクリプト、
		// 時刻項目のものを抽出(仮想マシン・スクリプトは起動順序に値があるもののみ)
		List<PriorityInfoEntity> priorityInfoListExtraction = new ArrayList<>();
		// Keeps only the seven codes named in the cases; rows of code 2 or 6 are dropped when
		// their start order is null or empty, while the other kinds are kept even without one.
		// Switching on a String needs a non-null type code.
		for (PriorityInfoEntity priorityInfo : priorityInfoList) {
			switch (priorityInfo.getTypeCode()) {
			case TYPE_CODE_VIRTUAL_MACHINE:
				if (!StringUtils.isEmpty(priorityInfo.getStartOrder())) {
					priorityInfoListExtraction.add(priorityInfo);
				}
				break;
			case TYPE_CODE_MANAGING_SOFTWARE:
				priorityInfoListExtraction.add(priorityInfo);
				break;
			case TYPE_CODE_SCRIPT:
				if (!StringUtils.isEmpty(priorityInfo.getStartOrder())) {
					priorityInfoListExtraction.add(priorityInfo);
				}
				break;
			case TYPE_CODE_HA_VALID:
				priorityInfoListExtraction.add(priorityInfo);
				break;
			case TYPE_CODE_DRS_VALID:
				priorityInfoListExtraction.add(priorityInfo);
				break;
			case TYPE_CODE_ASYNC_DR_RESTART:
				priorityInfoListExtraction.add(priorityInfo);
				break;
			case TYPE_CODE_NUTANIX_FILES_STARTUP:
				priorityInfoListExtraction.add(priorityInfo);
				break;
			default:
				break;
			}
		}

		// 起動順序をソート
		Collections.sort(priorityInfoListExtraction, new Comparator<PriorityInfoEntity>() {
			public int compare(PriorityInfoEntity t1, PriorityInfoEntity t2) {
				// The format yields the literal text "$1" followed by the start order left-padded
				// with spaces to width 4. For example, "5" becomes "$1   5" and "12" becomes "$1
				// 12", and since a space sorts before digits, 5 comes before 12. Orders longer
				// than four characters compare as plain text, and a null order formats as "null"
				// and sorts after padded numbers. Collections.sort is stable, so rows with equal
				// keys keep their CSV order.
				String t1str = String.format("$1%4s", t1.getStartOrder());
				String t2str = String.format("$1%4s", t2.getStartOrder());
				return t1str.compareTo(t2str);
			}
		});

		// 設定・復旧優先順位情報を、起動順序のグループごとと同順位のグループを
		// ホスト名順にソート
		List<PriorityInfoEntity> priorityInfoListSort = new ArrayList<>();
		// Rows that share a group id are collected only while they stay adjacent after the
		// start-order sort; the same group split by other rows forms separate runs.
		for (int i = 0; i < priorityInfoListExtraction.size(); i++) {
			PriorityInfoEntity priorityInfo = priorityInfoListExtraction.get(i);
			if (!StringUtils.isEmpty(priorityInfo.getGroupId())) {
				// 取り出したデータがグループを持っている場合
				List<PriorityInfoEntity> priorityInfoListGroup = new ArrayList<>();
				String groupId = priorityInfo.getGroupId();

				while (true) {
					// The inner loop advances the outer index i across the run, so the for loop
					// resumes at the first row after the group.
					PriorityInfoEntity priorityInfoGroup = priorityInfoListExtraction.get(i);
					priorityInfoListGroup.add(priorityInfoGroup);


					if ((i + 1) < priorityInfoListExtraction.size()) {
						if (groupId.equals(priorityInfoListExtraction.get(i + 1).getGroupId())) {

							i++;
							continue;
						}
					}

					break;
				}
				// ソート用DTOを作る
				List<NodePriorityDto> nodePriorityDtoList = new ArrayList<>();
				for (PriorityInfoEntity priorityInfoEntity : priorityInfoListGroup) {
					for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
						// A grouped row whose machine id matches no node gets no DTO and is
						// therefore left out of the sorted list; the machine id must be non-null
						// for equals.
						if (priorityInfoEntity.getMachineId().equals(nodeInfoEntity.getMachineId())) {
							NodePriorityDto nodePriorityDto = new NodePriorityDto();
							nodePriorityDto.setNodeInfoEntity(nodeInfoEntity);
							nodePriorityDto.setPriorityInfoEntity(priorityInfoEntity);
							nodePriorityDtoList.add(nodePriorityDto);
							break;
						}
					}
				}

				// 同グループ内をグループ内順序、ホスト名の昇順にソートし直す
				Collections.sort(nodePriorityDtoList, new Comparator<NodePriorityDto>() {
					public int compare(NodePriorityDto t1, NodePriorityDto t2) {
						// The key is the in-group order padded to width 4, then the host name, so
						// "2" sorts before "10", and host names break ties within one in-group
						// rank.
						String t1str = String.format("$1%4s$2%s", t1.getPriorityInfoEntity().getStartOrderInGroup(),
								t1.getNodeInfoEntity().getHostName());
						String t2str = String.format("$1%4s$2%s", t2.getPriorityInfoEntity().getStartOrderInGroup(),
								t2.getNodeInfoEntity().getHostName());
						return t1str.compareTo(t2str);
					}
				});
				// 同グループ内で起動順序・同グループ同順位内順序でソートし直した
				// 設定・復旧優先順位情報を作成
				for (NodePriorityDto nodePriorityDtoEntity : nodePriorityDtoList) {
					priorityInfoListSort.add(nodePriorityDtoEntity.getPriorityInfoEntity());
				}
			} else {
				// Rows without a group id keep their place from the start-order sort.
				priorityInfoListSort.add(priorityInfo);
			}
		}

		// Running total of start times; every bar's start and end is taken from it, and it is
		// formatted as minutes at the end.
		double processingTimeNumber = 0; // 処理時間計算用

		List<GanttDataDto> startupGantDataList = new ArrayList<>();
		// 繰り返しデータを作成
		for (int i = 0; i < priorityInfoListSort.size(); i++) {
			PriorityInfoEntity priorityInfo = priorityInfoListSort.get(i);
			GanttDataDto startupGantData = new GanttDataDto();
			List<Series> seriesList = new ArrayList<>();
			Series series = new Series();

			switch (priorityInfo.getTypeCode()) {
			case TYPE_CODE_VIRTUAL_MACHINE:
				if (StringUtils.isEmpty(priorityInfo.getGroupId())) {
					// グループIDがなければ通常の仮想マシン
					NodeInfoEntity nodeInfo = new NodeInfoEntity();
					for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
						if (priorityInfo.getMachineId().equals(nodeInfoEntity.getMachineId())) {
							nodeInfo = nodeInfoEntity;
							break;
						}
					}
					startupGantData.setName(truncateBytes(Objects.toString(nodeInfo.getHostName(), ""), MAX_BYTES_NORMAL));
					seriesList = new ArrayList<>();
					series = new Series();

					// Bars start one unit after the current total, rounded down. With a total of
					// 2.5, the start is floor(3.5) = 3, and a start time of 1.2 gives an end of
					// ceil(3.7) = 4.
					series.setStart((int) Math.floor(processingTimeNumber + 1));

					// A bar whose next row has the same start order is drawn from the same start
					// point without advancing the running time, so the two overlap. Only the last
					// row of that start order adds the longest start time of the run to the total.
					double startTimeMax = Double.parseDouble(priorityInfo.getStartTime());
					for (int j = i - 1; j >= 0 && TYPE_CODE_VIRTUAL_MACHINE.equals(priorityInfoListSort.get(j).getTypeCode())
							&& StringUtils.isEmpty(priorityInfoListSort.get(j).getGroupId())
							&& priorityInfo.getStartOrder().equals(priorityInfoListSort.get(j).getStartOrder()); j--) {
						startTimeMax = Math.max(startTimeMax, Double.parseDouble(priorityInfoListSort.get(j).getStartTime()));
					}
					// Example: three ungrouped VMs with start order 1 and start times 2, 5 and 3
					// starting from a total of 0. The first two bars end at 2 and 5 and leave the
					// total at 0. The third scans back, finds the maximum of 5, and moves the
					// total to 5, so its bar ends at 5 rather than 3.
					if ((i + 1) < priorityInfoListSort.size()) {
						// This test looks only at the next row's start order, whatever its type or
						// group, so a following row of another kind with the same order also
						// leaves the total unchanged here.
						if (priorityInfo.getStartOrder().equals(priorityInfoListSort.get(i + 1).getStartOrder())) {
							// 次と同じ起動順序の場合は処理時間に加算しない
							series.setEnd((int) Math
									.ceil(processingTimeNumber + Double.parseDouble(priorityInfo.getStartTime())));
						} else {
							// 被りでない場合は結果部分の処理時間を追加し処理時間数字に追加
							processingTimeNumber += startTimeMax;
							series.setEnd((int) Math.ceil(processingTimeNumber));
						}
					} else {
						processingTimeNumber += startTimeMax;
						series.setEnd((int) Math.ceil(processingTimeNumber));
					}

					// Same result-to-color mapping as in every other branch; the switch needs a
					// non-null start result.
					switch (priorityInfo.getStartResult()) {
					case START_RESULT_SUCCESS:
						series.setColor(COLOR_CODE_SUCCESS);
						break;
					case START_RESULT_PAST:
						series.setColor(COLOR_CODE_PAST);
						break;
					case START_RESULT_ERROR:
						series.setColor(COLOR_CODE_ERROR);
						break;
					case START_RESULT_TIMEOUT:
						series.setColor(COLOR_CODE_TIMEOUT);
						break;
					default:
						break;
					}

					seriesList.add(series);

					startupGantData.setSeries(seriesList);
				} else {
					// グループIDがあるのは同期間内複数仮想マシンの場合
					String groupId = priorityInfo.getGroupId();
					// When no group matches, a fresh entity is used; Objects.toString turns a null
					// group name into an empty label.
					GroupInfoEntity groupInfo = new GroupInfoEntity();
					for (GroupInfoEntity groupInfoEntity : groupInfoList) {
						if (groupId.equals(groupInfoEntity.getGroupId())) {
							groupInfo = groupInfoEntity;
							break;
						}
					}

					startupGantData.setName(truncateBytes(Objects.toString(groupInfo.getGroupName(), ""), MAX_BYTES_GROUP));
					seriesList = new ArrayList<>();

					// One chart row collects a bar for each row of the group. The loop runs until
					// the next row has a different group id, leaving i on the group's last row.
					while (true) {
						series = new Series();

						// 次の要素がグループ内で同順位か確認
						if ((i + 1) < priorityInfoListSort.size()) {
							// Only the in-group order is compared here; the group id is checked
							// inside the run loop, so a lone row followed by another group's row
							// of equal rank still passes through the run path and adds its own
							// time.
							if (priorityInfoListSort.get(i).getStartOrderInGroup()
									.equals(priorityInfoListSort.get(i + 1).getStartOrderInGroup())) {
								// The maximum and the delay counter start fresh for each run of
								// equal in-group rank.
								double priorityMaxStartTime = 0;
								int delayCount = 0;
								List<Series> seriesInGroupList = new ArrayList<>();

								while (true) {
									series = new Series();
									NodeInfoEntity nodeInfo = new NodeInfoEntity();
									for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
										if (priorityInfoListSort.get(i).getMachineId()
												.equals(nodeInfoEntity.getMachineId())) {
											nodeInfo = nodeInfoEntity;
											break;
										}
									}

									double startTime = Double.parseDouble(priorityInfoListSort.get(i).getStartTime());

									// Example: the third row of a run (delayCount 2) with start
									// time 3.0 becomes 3.016.
									startTime += (SAME_DELAY_TIME * delayCount);

									series.setName(truncateBytes(nodeInfo.getHostName(), MAX_BYTES_GROUP));
									series.setStart((int) Math.floor(processingTimeNumber + 1));

									// The total is not advanced inside the run, so every bar of
									// the run starts at the same point and ends by its own,
									// delayed, time.
									series.setEnd((int) Math.ceil(processingTimeNumber + startTime));

									switch (priorityInfoListSort.get(i).getStartResult()) {
									case START_RESULT_SUCCESS:
										series.setColor(COLOR_CODE_SUCCESS);
										break;
									case START_RESULT_PAST:
										series.setColor(COLOR_CODE_PAST);
										break;
									case START_RESULT_ERROR:
										series.setColor(COLOR_CODE_ERROR);
										break;
									case START_RESULT_TIMEOUT:
										series.setColor(COLOR_CODE_TIMEOUT);
										break;
									default:
										break;
									}

									seriesInGroupList.add(series);

									// The maximum includes the delay. For a run of 4.0 and 3.0,
									// the second row becomes 3.008, and its end is ceil(3.008) =
									// 4; the maximum stays 4.0.
									if (startTime > priorityMaxStartTime) {
										priorityMaxStartTime = startTime;
									}

									// 次の要素が同順位かつ同グループなら続けて処理する
									if ((i + 1) < priorityInfoListSort.size()) {

										if (priorityInfoListSort.get(i).getStartOrderInGroup()
												.equals(priorityInfoListSort.get(i + 1).getStartOrderInGroup())) {

											if (groupId.equals(priorityInfoListSort.get(i + 1).getGroupId())) {
												// Moving i here consumes the row, so the outer group
												// loop and the for loop do not visit it again.
												i++;
												delayCount++;

												continue;
											}
										}
									}

									// The total advances once per run, by the longest delayed
									// start time, and only then are the run's bars added to the
									// row.
									processingTimeNumber += priorityMaxStartTime;

									for (Series seriesInGroup : seriesInGroupList) {
										seriesList.add(seriesInGroup);
									}
									break;
								}

							} else {
								// A row whose in-group rank is not shared with the next row runs
								// after the current total and advances it by its own start time.
								NodeInfoEntity nodeInfo = new NodeInfoEntity();
								for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
									if (priorityInfoListSort.get(i).getMachineId()
											.equals(nodeInfoEntity.getMachineId())) {
										nodeInfo = nodeInfoEntity;
										break;
									}
								}

								series.setName(truncateBytes(nodeInfo.getHostName(), MAX_BYTES_GROUP));
								series.setStart((int) Math.floor(processingTimeNumber + 1));

								processingTimeNumber += Double.parseDouble(priorityInfoListSort.get(i).getStartTime());
								series.setEnd((int) Math.ceil(processingTimeNumber));

								switch (priorityInfoListSort.get(i).getStartResult()) {
								case START_RESULT_SUCCESS:
									series.setColor(COLOR_CODE_SUCCESS);
									break;
								case START_RESULT_PAST:
									series.setColor(COLOR_CODE_PAST);
									break;
								case START_RESULT_ERROR:
									series.setColor(COLOR_CODE_ERROR);
									break;
								case START_RESULT_TIMEOUT:
									series.setColor(COLOR_CODE_TIMEOUT);
									break;
								default:
									break;
								}

								seriesList.add(series);

							}
						} else {
							// The last row of the whole list cannot share a rank with anything, so
							// it is placed after the total in the same way.
							NodeInfoEntity nodeInfo = new NodeInfoEntity();
							for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
								if (priorityInfoListSort.get(i).getMachineId().equals(nodeInfoEntity.getMachineId())) {
									nodeInfo = nodeInfoEntity;
									break;
								}
							}

							series.setName(truncateBytes(nodeInfo.getHostName(), MAX_BYTES_GROUP));
							series.setStart((int) Math.floor(processingTimeNumber + 1));
							processingTimeNumber += Double.parseDouble(priorityInfoListSort.get(i).getStartTime());
							series.setEnd((int) Math.ceil(processingTimeNumber));

							switch (priorityInfoListSort.get(i).getStartResult()) {
							case START_RESULT_SUCCESS:
								series.setColor(COLOR_CODE_SUCCESS);
								break;
							case START_RESULT_PAST:
								series.setColor(COLOR_CODE_PAST);
								break;
							case START_RESULT_ERROR:
								series.setColor(COLOR_CODE_ERROR);
								break;
							case START_RESULT_TIMEOUT:
								series.setColor(COLOR_CODE_TIMEOUT);
								break;
							default:
								break;
							}

							seriesList.add(series);
						}

						// 次の要素も同グループか確認
						if ((i + 1) < priorityInfoListSort.size()) {
							// When the next row belongs to another group, the series list is
							// attached and the loop ends; i stays on this row, so the for loop's
							// i++ moves past the group.
							if (groupId.equals(priorityInfoListSort.get(i + 1).getGroupId())) {
								i++;
								continue;
							}
						}

						startupGantData.setSeries(seriesList);

						break;
					}
				}
				break;
			// Management software bars run one after another: each starts after the total and
			// advances it by its own start time, with the node found by machine id.
			case TYPE_CODE_MANAGING_SOFTWARE:
				NodeInfoEntity nodeInfo = new NodeInfoEntity();
				for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
					if (priorityInfo.getMachineId().equals(nodeInfoEntity.getMachineId())) {
						nodeInfo = nodeInfoEntity;
						break;
					}
				}
				startupGantData.setName(truncateBytes(nodeInfo.getHostName(), MAX_BYTES_NORMAL));
				seriesList = new ArrayList<>();
				series = new Series();

				series.setStart((int) Math.floor(processingTimeNumber + 1));
				processingTimeNumber += Double.parseDouble(priorityInfo.getStartTime());
				series.setEnd((int) Math.ceil(processingTimeNumber));

				switch (priorityInfo.getStartResult()) {
				case START_RESULT_SUCCESS:
					series.setColor(COLOR_CODE_SUCCESS);
					break;
				case START_RESULT_PAST:
					series.setColor(COLOR_CODE_PAST);
					break;
				case START_RESULT_ERROR:
					series.setColor(COLOR_CODE_ERROR);
					break;
				case START_RESULT_TIMEOUT:
					series.setColor(COLOR_CODE_TIMEOUT);
					break;
				}

				seriesList.add(series);

				startupGantData.setSeries(seriesList);
				break;
			case TYPE_CODE_SCRIPT:
				ScriptInfoEntity scriptInfo = new ScriptInfoEntity();
				for (ScriptInfoEntity scriptInfoEntity : scriptInfoList) {
					// Scripts are matched by script id, not machine id, and labeled with the
					// script name.
					if (priorityInfo.getScriptId().equals(scriptInfoEntity.getScriptId())) {
						scriptInfo = scriptInfoEntity;
						break;
					}
				}
				startupGantData.setName(truncateBytes(scriptInfo.getScriptName(), MAX_BYTES_NORMAL));
				seriesList = new ArrayList<>();
				series = new Series();

				series.setStart((int) Math.floor(processingTimeNumber + 1));
				processingTimeNumber += Double.parseDouble(priorityInfo.getStartTime());
				series.setEnd((int) Math.ceil(processingTimeNumber));

				switch (priorityInfo.getStartResult()) {
				case START_RESULT_SUCCESS:
					series.setColor(COLOR_CODE_SUCCESS);
					break;
				case START_RESULT_PAST:
					series.setColor(COLOR_CODE_PAST);
					break;
				case START_RESULT_ERROR:
					series.setColor(COLOR_CODE_ERROR);
					break;
				case START_RESULT_TIMEOUT:
					series.setColor(COLOR_CODE_TIMEOUT);
					break;
				}

				seriesList.add(series);

				startupGantData.setSeries(seriesList);
				break;
			// This and the other time-item kinds below share the same sequential placement and
			// differ only in their fixed label.
			case TYPE_CODE_HA_VALID:
				startupGantData.setName("HA有効化");
				seriesList = new ArrayList<>();
				series = new Series();

				series.setStart((int) Math.floor(processingTimeNumber + 1));
				processingTimeNumber += Double.parseDouble(priorityInfo.getStartTime());
				series.setEnd((int) Math.ceil(processingTimeNumber));

				switch (priorityInfo.getStartResult()) {
				case START_RESULT_SUCCESS:
					series.setColor(COLOR_CODE_SUCCESS);
					break;
				case START_RESULT_PAST:
					series.setColor(COLOR_CODE_PAST);
					break;
				case START_RESULT_ERROR:
					series.setColor(COLOR_CODE_ERROR);
					break;
				case START_RESULT_TIMEOUT:
					series.setColor(COLOR_CODE_TIMEOUT);
					break;
				}

				seriesList.add(series);

				startupGantData.setSeries(seriesList);
				break;
			case TYPE_CODE_DRS_VALID:
				startupGantData.setName("DRS有効化");
				seriesList = new ArrayList<>();
				series = new Series();

				series.setStart((int) Math.floor(processingTimeNumber + 1));
				processingTimeNumber += Double.parseDouble(priorityInfo.getStartTime());
				series.setEnd((int) Math.ceil(processingTimeNumber));

				switch (priorityInfo.getStartResult()) {
				case START_RESULT_SUCCESS:
					series.setColor(COLOR_CODE_SUCCESS);
					break;
				case START_RESULT_PAST:
					series.setColor(COLOR_CODE_PAST);
					break;
				case START_RESULT_ERROR:
					series.setColor(COLOR_CODE_ERROR);
					break;
				case START_RESULT_TIMEOUT:
					series.setColor(COLOR_CODE_TIMEOUT);
					break;
				}

				seriesList.add(series);

				startupGantData.setSeries(seriesList);
				break;
			case TYPE_CODE_ASYNC_DR_RESTART:
				startupGantData.setName("AsyncDRリスタート");
				seriesList = new ArrayList<>();
				series = new Series();

				series.setStart((int) Math.floor(processingTimeNumber + 1));
				processingTimeNumber += Double.parseDouble(priorityInfo.getStartTime());
				series.setEnd((int) Math.ceil(processingTimeNumber));

				switch (priorityInfo.getStartResult()) {
				case START_RESULT_SUCCESS:
					series.setColor(COLOR_CODE_SUCCESS);
					break;
				case START_RESULT_PAST:
					series.setColor(COLOR_CODE_PAST);
					break;
				case START_RESULT_ERROR:
					series.setColor(COLOR_CODE_ERROR);
					break;
				case START_RESULT_TIMEOUT:
					series.setColor(COLOR_CODE_TIMEOUT);
					break;
				}

				seriesList.add(series);

				startupGantData.setSeries(seriesList);
				break;
			case TYPE_CODE_NUTANIX_FILES_STARTUP:
				startupGantData.setName("NutanixFiles起動");
				seriesList = new ArrayList<>();
				series = new Series();

				series.setStart((int) Math.floor(processingTimeNumber + 1));
				processingTimeNumber += Double.parseDouble(priorityInfo.getStartTime());
				series.setEnd((int) Math.ceil(processingTimeNumber));

				switch (priorityInfo.getStartResult()) {
				case START_RESULT_SUCCESS:
					series.setColor(COLOR_CODE_SUCCESS);
					break;
				case START_RESULT_PAST:
					series.setColor(COLOR_CODE_PAST);
					break;
				case START_RESULT_ERROR:
					series.setColor(COLOR_CODE_ERROR);
					break;
				case START_RESULT_TIMEOUT:
					series.setColor(COLOR_CODE_TIMEOUT);
					break;
				}

				seriesList.add(series);

				startupGantData.setSeries(seriesList);
				break;
			default:
				break;
			}

			// Each iteration adds exactly one chart row; a group run yields one row holding
			// several series.
			startupGantDataList.add(startupGantData);
		}

		// The checks run in a fixed order: refresh on either side first, then normal running, test
		// running, normal complete and test complete. Any other pair of values leaves the message
		// null. Each lookup passes a one-element array whose only entry is null.
		String startupMessage = null;
		// 起動処理の実行状態によって表示メッセージを変える
		if ((SharedInfo.getStartupRunningInt() == PROCESSING_FLAG_NODE_REFRESH_RUNNING)
				|| (SharedInfo.getTestStartupRunningInt() == PROCESSING_FLAG_NODE_REFRESH_RUNNING)) {
			// ノード情報リフレッシュ中メッセージ
			startupMessage = this._messageSource.getMessage(MESSAGE_NODE_REFRESH_RUNNING, new String[1], Locale.JAPAN);
		} else if (SharedInfo.getStartupRunningInt() == PROCESSING_FLAG_RUNNING) {
			// 起動処理中メッセージ
			startupMessage = this._messageSource.getMessage(MESSAGE_STARTUP_RUNNING, new String[1], Locale.JAPAN);
		} else if (SharedInfo.getTestStartupRunningInt() == PROCESSING_FLAG_RUNNING) {
			// テスト起動処理中メッセージ
			startupMessage = this._messageSource.getMessage(MESSAGE_TEST_STARTUP_RUNNING, new String[1], Locale.JAPAN);
		} else if (SharedInfo.getStartupRunningInt() == PROCESSING_FLAG_COMPLETE) {
			// 起動処理終了メッセージ
			startupMessage = this._messageSource.getMessage(MESSAGE_STARTUP_COMPLETE, new String[1], Locale.JAPAN);
		} else if (SharedInfo.getTestStartupRunningInt() == PROCESSING_FLAG_COMPLETE) {
			// テスト起動処理終了メッセージ
			startupMessage = this._messageSource.getMessage(MESSAGE_TEST_STARTUPCOMPLETE, new String[1], Locale.JAPAN);
		}

		// Example: a total of 125.2 rounds up to 126, which formats as 2 hours and 6 minutes.
		int processingTimeInteger = (int) Math.ceil(processingTimeNumber);
		String processingTime = String.valueOf(processingTimeInteger / 60) + "時間"
				+ String.valueOf(processingTimeInteger % 60) + "分";

		// The response carries the chart rows in list order, the message (possibly null) and the
		// formatted time.
		PriorityRestReturnDto priorityRestReturn  = new PriorityRestReturnDto();
		priorityRestReturn.setGanttDataList(startupGantDataList);
		priorityRestReturn.setMessage(startupMessage);
		priorityRestReturn.setProcessingTime(processingTime);

		this.systemLogger.debug(methodName, "end");
		
		return priorityRestReturn;
	}



	// 表示用に最大バイト数で切り詰め、半分を越えた位置に改行を入れる
	private String truncateBytes(String s, int maxBytes) {
		// Example with maxBytes 40: the half mark is 20 and the display limit 38. For 25
		// full-width characters, the 11th brings the count to 22 and gets "<br>" before it, the
		// 19th reaches 38 and is kept, and the 20th reaches 40, so "…" is appended. The result is
		// 10 characters, a break, 9 characters and the ellipsis.
		char[] beforeCharList = s.toCharArray();
		int halfBytes = maxBytes / 2;
		// 2byteの余白で終了
		int maxDispBytes = maxBytes - 2;
		String roundDown = "";
		int bytesTotal = 0;

		// 半分越えチェックフラグ
		boolean halfFlag = false;

		// メッセージを一文字ずつ分解
		for(int i = 0; i < beforeCharList.length; i++) {
			// 必要バイト数取得
			int bytes = Character.toString(beforeCharList[i]).getBytes().length;

			// Width comes from the character's encoding in the platform default charset: one byte
			// counts as 1, and any longer encoding counts as 2.
			if(bytes == 1) {
				bytesTotal += 1;
			} else {
				bytesTotal += 2;
			}

			// 文字が余白を越えるか確認
			if (bytesTotal > maxDispBytes) {
				// The character that crosses the limit is dropped, and the ellipsis itself is not
				// counted.
				roundDown = roundDown + "…";
				break;

			// 文字が半分越えるか確認
			} else if (!halfFlag && bytesTotal > halfBytes) {
				// The break is inserted only once, before the first character that pushes the
				// count past half.
				roundDown = roundDown + "<br>" + String.valueOf(beforeCharList[i]);
				halfFlag = true;

			} else {
				roundDown = roundDown + String.valueOf(beforeCharList[i]);
			}
		}

		// An empty input returns an empty string; text that never crosses the limit comes back
		// whole, with only the break added if it passed the half mark.
		return roundDown;
	}
}
