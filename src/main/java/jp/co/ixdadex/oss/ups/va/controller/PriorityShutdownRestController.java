/*
 * Builds the data for a shutdown-order Gantt chart and serves it as JSON from one GET endpoint.
 * The handler reads node, priority, group and script lists through csvUtilService. It keeps the
 * priority rows of the chartable type codes, sorts them by stop order, and regroups rows that
 * share a group ID so each group's members sit together in in-group order. It then walks the
 * sorted rows once, keeping two running totals: expected elapsed time from stop times, and a worst
 * case from timeouts. These totals place each bar and become the summary times, while the status
 * message comes from the shutdown flags in SharedInfo and truncateBytes shortens every label to a
 * width budget with a line break at its half.
 */
package jp.co.ixdadex.oss.ups.va.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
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

@RestController
public class PriorityShutdownRestController extends BaseController {

	/**
	 * Type codes of the priority rows that are charted; rows with any other code are dropped by
	 * the extraction loop, so every row that reaches the chart switch matches one of its cases.
	 */
	private final String TYPE_CODE_VIRTUAL_MACHINE = "2";
	private final String TYPE_CODE_MANAGING_SOFTWARE = "3";
	private final String TYPE_CODE_SCRIPT = "6";
	private final String TYPE_CODE_HA_INVALID = "7";
	private final String TYPE_CODE_DRS_INVALID = "8";
	private final String TYPE_CODE_ASYNC_DR_SUSPEND = "9";
	private final String TYPE_CODE_NUTANIX_FILES_STOP = "13";

	/**
	 * Stop result codes, each mapped to one of the four colors below by the color switches; none
	 * of those switches has a default, so a result outside these codes leaves the bar's color
	 * unset here.
	 */
	private final String STOP_RESULT_SUCCESS = "1";
	private final String STOP_RESULT_PAST = "2";
	private final String STOP_RESULT_ERROR = "3";
	private final String STOP_RESULT_TIMEOUT = "4";

	private final String COLOR_CODE_SUCCESS = "#3399ff";
	private final String COLOR_CODE_PAST = "#ccecff";
	private final String COLOR_CODE_ERROR = "#ff6600";
	private final String COLOR_CODE_TIMEOUT = "#ffff66";

	/**
	 * Width budgets for truncateBytes, counted with half-width characters as 1 and others as 2: 80
	 * for the names of single-item rows, 40 for group names and for host names inside a group.
	 */
	private final int MAX_BYTES_NORMAL = 80;
	private final int MAX_BYTES_GROUP = 40;
	/**
	 * Values compared with SharedInfo's shutdown and test-shutdown flags when choosing the status
	 * message.
	 */
	private final int PROCESSING_FLAG_NODE_REFRESH_RUNNING = 1;
	private final int PROCESSING_FLAG_RUNNING = 2;
	private final int PROCESSING_FLAG_COMPLETE = 3;

	// グループ内同時間の重複回避用設定
	private final double SAME_DELAY_TIME = 0.008;

	// 画面に表示するメッセージ
	private final String MESSAGE_NODE_REFRESH_RUNNING = "200404";
	private final String MESSAGE_TEST_SHUTDOWN_RUNNING = "200405";
	private final String MESSAGE_SHUTDOWN_RUNNING = "200406";
	private final String MESSAGE_TEST_SHUTDOWN_COMPLETE = "200407";
	private final String MESSAGE_SHUTDOWN_COMPLETE = "200408";

	public PriorityShutdownRestController() {
		super(PriorityShutdownRestController.class);
	}

	/**
	 * Keeps no state between calls: both totals start at zero and every list is read again on each
	 * request.
	 */
	@GetMapping(value = { "/priority/shutdown/gantdata" })
	public PriorityRestReturnDto priorityShutdownGantdata() throws Exception {
		final String methodName = new Object() {}.getClass().getEnclosingMethod().getName();
		systemLogger.debug(methodName,"start");
		// 「CSVから情報を取得・抽出・並び替え」の結果をもとにガントチャート表示用データを返す。

		// CSVから情報を取得
		List<NodeInfoEntity> nodeInfoList = new ArrayList<NodeInfoEntity>();
		// The empty lists created just above are replaced at once by the service results, and the
		// loops below iterate those results directly.
		nodeInfoList = this.csvUtilService.getNodeInfo();

		List<PriorityInfoEntity> priorityInfoList = new ArrayList<PriorityInfoEntity>();
		priorityInfoList = this.csvUtilService.getPriorityInfo();

		List<GroupInfoEntity> groupInfoList = new ArrayList<GroupInfoEntity>();
		groupInfoList = this.csvUtilService.getGroupInfo();

		List<ScriptInfoEntity> scriptInfoList = new ArrayList<ScriptInfoEntity>();
		scriptInfoList = this.csvUtilService.getScriptInfo();

		// priorityInfoListから対象の種別のものを抜き出す（スクリプトは停止順序に値があるもののみ）
		List<PriorityInfoEntity> priorityInfoListExtraction = new ArrayList<PriorityInfoEntity>();
		// Rows of types 2, 3, 7, 8, 9 and 13 are kept as they are, script rows (type 6) only when
		// they have a stop order, and every other type is dropped.
		for (PriorityInfoEntity priorityInfo : priorityInfoList) {
			switch (priorityInfo.getTypeCode()) {
			case TYPE_CODE_VIRTUAL_MACHINE:
				priorityInfoListExtraction.add(priorityInfo);
				break;
			case TYPE_CODE_MANAGING_SOFTWARE:
				priorityInfoListExtraction.add(priorityInfo);
				break;
			case TYPE_CODE_SCRIPT:
				// StringUtils.isEmpty is true for both null and "", so either one leaves the
				// script row out.
				if (!StringUtils.isEmpty(priorityInfo.getStopOrder())) {
					priorityInfoListExtraction.add(priorityInfo);
				}
				break;
			case TYPE_CODE_HA_INVALID:
				priorityInfoListExtraction.add(priorityInfo);
				break;
			case TYPE_CODE_DRS_INVALID:
				priorityInfoListExtraction.add(priorityInfo);
				break;
			case TYPE_CODE_ASYNC_DR_SUSPEND:
				priorityInfoListExtraction.add(priorityInfo);
				break;
			case TYPE_CODE_NUTANIX_FILES_STOP:
				priorityInfoListExtraction.add(priorityInfo);
				break;
			default:
				break;
			}
		}

		// Collectionsで先に順序列を文字列にしてソート
		Collections.sort(priorityInfoListExtraction, new Comparator<PriorityInfoEntity>() {

			// Each stop order is right-aligned in a field of four, so "5" becomes "   5" and "12"
			// becomes "  12". Because a space sorts before any digit, the string compare follows
			// numeric order for orders of up to four digits, and an empty order becomes four
			// spaces and sorts first. The "$1" in front is literal text that is equal on both
			// sides. Collections.sort is stable, so rows with the same order keep their CSV order.
			public int compare(PriorityInfoEntity t1, PriorityInfoEntity t2) {
				String t1str = String.format("$1%4s", t1.getStopOrder());
				String t2str = String.format("$1%4s", t2.getStopOrder());

				return t1str.compareTo(t2str);
			}
		});

		/// グループ単位早い順にソート
		List<PriorityInfoEntity> priorityInfoListSort = new ArrayList<PriorityInfoEntity>();
		// Rows merge into one group only when they are adjacent after the stop-order sort; rows
		// with the same group ID that are split by another row form separate runs.
		for (int i = 0; i < priorityInfoListExtraction.size(); i++) {
			PriorityInfoEntity priorityInfo = priorityInfoListExtraction.get(i);
			if (!StringUtils.isEmpty(priorityInfo.getGroupId())) {
				List<PriorityInfoEntity> priorityInfoListGroup = new ArrayList<PriorityInfoEntity>();
				PriorityInfoEntity priorityInfoGroup = priorityInfoListExtraction.get(i);
				String groupId = priorityInfo.getGroupId();
				// Consumes the run of consecutive rows with this group ID and leaves i on the
				// run's last row, so the for loop's i++ moves past the whole run.
				while (true) {
					priorityInfoGroup = priorityInfoListExtraction.get(i);
					priorityInfoListGroup.add(priorityInfoGroup);
					if ((i + 1) < priorityInfoListExtraction.size()
							&& groupId.equals(priorityInfoListExtraction.get(i + 1).getGroupId())) {
						i++;
					} else {
						break;
					}
				}

				List<NodePriorityDto> nodePriorityDtoList = new ArrayList<NodePriorityDto>();
				NodePriorityDto nodePriorityDto;
				// Each member is paired with the first node that has the same machine ID; a member
				// with no matching node gets no pair and is left out of the sorted output
				// entirely.
				for (PriorityInfoEntity priorityInfoEntity : priorityInfoListGroup) {
					NodeInfoEntity nodeInfoEntity;
					for (Iterator itr = nodeInfoList.iterator(); itr.hasNext();) {
						nodeInfoEntity  = (NodeInfoEntity) itr.next();
						if (!priorityInfoEntity.getMachineId().equals(nodeInfoEntity.getMachineId())) {
							continue;
						} else {
							nodePriorityDto = new NodePriorityDto();
							nodePriorityDto.setNodeInfoEntity(nodeInfoEntity);
							nodePriorityDto.setPriorityInfoEntity(priorityInfoEntity);
							nodePriorityDtoList.add(nodePriorityDto);
							break;
						}

					}
				}

				// Orders members by in-group stop order, right-aligned to four characters as
				// above, then by host name. For example, order 2 on host "b" sorts before order 10
				// on host "a", and two members with order 1 sort "a" before "b".
				Collections.sort(nodePriorityDtoList, new Comparator<NodePriorityDto>() {
					public int compare(NodePriorityDto t1, NodePriorityDto t2) {
						String t1str = String.format("$1%4s$2%s",
								t1.getPriorityInfoEntity().getStopOrderInGroup(),
								t1.getNodeInfoEntity().getHostName());
						String t2str = String.format("$1%4s$2%s",
								t2.getPriorityInfoEntity().getStopOrderInGroup(),
								t2.getNodeInfoEntity().getHostName());
						return t1str.compareTo(t2str);
					}
				});

				for (NodePriorityDto nodePriorityDtoEntity : nodePriorityDtoList) {
					priorityInfoListSort.add(nodePriorityDtoEntity.getPriorityInfoEntity());
				}

			} else {
				// A row without a group ID keeps its stop-order position.
				priorityInfoListSort.add(priorityInfo);
			}
		}

		// ガントチャートJSON出力
		double processingTimeNumber = 0;
		// processingTimeNumber sums stop times and positions every bar. maxTimeNumber sums timeout
		// periods (stop times for the fixed tasks) and only feeds the maximum time shown. The
		// sameOrder pair holds the largest stop time and timeout among consecutive ungrouped VMs
		// sharing a stop order, until the last of them adds these to the totals.
		double maxTimeNumber = 0;
		double sameOrderMaxStopTime = 0;
		double sameOrderMaxStopTimeoutPeriod = 0;
		List<GanttDataDto> shutdownGantDataList = new ArrayList<GanttDataDto>();
		// The group branch also advances i, so one pass of this loop can consume several rows and
		// emit a single chart row for them.
		for (int i = 0; i < priorityInfoListSort.size(); i++) {
			GanttDataDto shutdownGantData = new GanttDataDto();
			List<Series> seriesList = new ArrayList<Series>();
			Series series = new Series();

			PriorityInfoEntity priorityInfo = priorityInfoListSort.get(i);
			// Bars start at floor(total + 1) and end at ceil(total after the item); with the total
			// at 4.5 and a stop time of 3, the bar spans 5 to 8. Stop times and timeouts go
			// through Double.parseDouble, so each must be a numeric string or the request fails
			// with an exception.
			switch (priorityInfo.getTypeCode()) {
			case TYPE_CODE_VIRTUAL_MACHINE:
				// 仮想マシン
				if (StringUtils.isEmpty(priorityInfo.getGroupId())) {
					// グループ未設定
					// 仮想マシン名
					NodeInfoEntity nodeInfo = new NodeInfoEntity();
					// If no node matches, an empty NodeInfoEntity is kept, and its missing host name
					// is shown as an empty name.
					for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
						if (priorityInfo.getMachineId().equals(nodeInfoEntity.getMachineId())) {
							nodeInfo = nodeInfoEntity;
							break;
						}
					}
					shutdownGantData.setName(truncateBytes(Objects.toString(nodeInfo.getHostName(), ""), MAX_BYTES_NORMAL));

					seriesList = new ArrayList<Series>();
					series = new Series();

					// 開始（当該優先度に属する時間の中で一番小さなもの）
					// 表示上、前順序の終了地点+1に開始を設定する
					series.setStart((int) Math.floor(processingTimeNumber + 1));

					// 次の要素が同じ停止順序の場合は経過時間を加算しない
					if ((i + 1) < priorityInfoListSort.size() && priorityInfo.getStopOrder()
							.equals(priorityInfoListSort.get(i + 1).getStopOrder())) {
						// Here the total is left unchanged so all VMs of one order start together.
						// With the total at 0 and two ungrouped VMs of order 1 taking 5 and 3, the
						// first bar spans 1 to 5 and records 5 as the order's maximum. The second
						// adds max(5, 3) = 5 to the total, so it also ends at 5 and the next order
						// starts at 6. The test compares stop orders only, not types or group IDs.
						series.setEnd((int) Math.ceil(processingTimeNumber + Double.parseDouble(priorityInfo.getStopTime())));
						sameOrderMaxStopTime = Math.max(sameOrderMaxStopTime, Double.parseDouble(priorityInfo.getStopTime()));
						sameOrderMaxStopTimeoutPeriod = Math.max(sameOrderMaxStopTimeoutPeriod, Double.parseDouble(priorityInfo.getStopTimeoutPeriod()));

					} else {
						// Only this branch consumes and resets the two sameOrder maxima; the other
						// cases neither read nor clear them.
						processingTimeNumber = processingTimeNumber + Math.max(sameOrderMaxStopTime, Double.parseDouble(priorityInfo.getStopTime()));
						maxTimeNumber = maxTimeNumber + Math.max(sameOrderMaxStopTimeoutPeriod, Double.parseDouble(priorityInfo.getStopTimeoutPeriod()));
						sameOrderMaxStopTime = 0;
						sameOrderMaxStopTimeoutPeriod = 0;

						series.setEnd((int) Math.ceil(processingTimeNumber));
					}

					// 停止結果に従って色設定
					switch (priorityInfo.getStopResult()) {
					case STOP_RESULT_SUCCESS:
						series.setColor(COLOR_CODE_SUCCESS);
						break;
					case STOP_RESULT_PAST:
						series.setColor(COLOR_CODE_PAST);
						break;
					case STOP_RESULT_ERROR:
						series.setColor(COLOR_CODE_ERROR);
						break;
					case STOP_RESULT_TIMEOUT:
						series.setColor(COLOR_CODE_TIMEOUT);
						break;
					}
					seriesList.add(series);
					shutdownGantData.setSeries(seriesList);

				} else {
					// グループ設定あり
					// グループ名
					String groupId = priorityInfo.getGroupId();
					// If no group matches, the empty GroupInfoEntity stays, and Objects.toString
					// turns its missing name into "".
					GroupInfoEntity groupInfo = new GroupInfoEntity();
					for (GroupInfoEntity groupInfoEntity : groupInfoList) {
						if (groupId.equals(groupInfoEntity.getGroupId())) {
							groupInfo = groupInfoEntity;
							break;
						}

					}
					shutdownGantData.setName(truncateBytes(Objects.toString(groupInfo.getGroupName(), ""), MAX_BYTES_GROUP));

					seriesList = new ArrayList<Series>();
					// Walks the rest of this group's run one in-group stop order at a time.
					// Members sharing an in-group order become parallel bars, and a member with a
					// unique order becomes one bar that advances the total by its own stop time.
					while (true) {
						series = new Series();

						// 同じグループで同じstopOrderInGrouoがある場合は縦に表示する
						if ((i + 1) < priorityInfoListSort.size()
								&& priorityInfoListSort.get(i).getStopOrderInGroup()
										.equals(priorityInfoListSort.get(i + 1).getStopOrderInGroup())) {
							// The test above compares in-group order only. When the next row
							// belongs to another group, the inner loop exits after this one row
							// with a delay of zero, giving the same bar and totals as the else
							// branch.
							double priorityMaxStopTime = 0; // 同優先度の中で最多の停止時間
							double priorityMaxStopTimeoutPeriod = 0; // 同優先度の中で最多の停止タイムアウト
							int delayCount = 0;

							List<Series> seriesInGroupList = new ArrayList<Series>();

							while (true) {
								series = new Series();

								// 仮想マシン名
								NodeInfoEntity nodeInfo = new NodeInfoEntity();
								for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
									if (priorityInfoListSort.get(i).getMachineId()
											.equals(nodeInfoEntity.getMachineId())) {
										nodeInfo = nodeInfoEntity;
										break;
									}
								}

								double stopTime = Double.parseDouble(priorityInfoListSort.get(i).getStopTime());
								double stopTimeoutPeriod = Double.parseDouble(priorityInfoListSort.get(i).getStopTimeoutPeriod());

								// 同時間の表示が重ならないよう遅延を加算
								stopTime = stopTime + SAME_DELAY_TIME * delayCount;

								// The delay staggers members of one order. With the total at 0 and
								// three members each taking 10, the stop times become 10, 10.008
								// and 10.016, so all start at 1 and end at 10, 11 and 11.
								series.setName(truncateBytes(nodeInfo.getHostName(), MAX_BYTES_GROUP));
								series.setStart((int) Math.floor(processingTimeNumber + 1));
								series.setEnd((int) Math.ceil(processingTimeNumber + stopTime));

								// 停止結果に従って色設定
								switch (priorityInfoListSort.get(i).getStopResult()) {
								case STOP_RESULT_SUCCESS:
									series.setColor(COLOR_CODE_SUCCESS);
									break;
								case STOP_RESULT_PAST:
									series.setColor(COLOR_CODE_PAST);
									break;
								case STOP_RESULT_ERROR:
									series.setColor(COLOR_CODE_ERROR);
									break;
								case STOP_RESULT_TIMEOUT:
									series.setColor(COLOR_CODE_TIMEOUT);
									break;
								}
								seriesInGroupList.add(series);

								// The maxima include the added delay, so after parallel bars the
								// total sits slightly above a whole number, and later ceil calls
								// round that up.
								if (stopTime > priorityMaxStopTime) {
									priorityMaxStopTime = stopTime;
								}
								if (stopTimeoutPeriod > priorityMaxStopTimeoutPeriod) {
									priorityMaxStopTimeoutPeriod = stopTimeoutPeriod;
								}

								// The bounds check and the group ID check use priorityInfoListSort,
								// the same list that is indexed here.
								if ((i + 1) < priorityInfoListSort.size() && priorityInfoListSort.get(i).getStopOrderInGroup()
										.equals(priorityInfoListSort.get(i + 1).getStopOrderInGroup()) && groupId.equals(priorityInfoListSort.get(i + 1).getGroupId())) {
									i++;
									delayCount++;
								} else {
									break;
								}
							}
							// Parallel members advance the total by their longest stop time and
							// the maximum time by their longest timeout, not by the sums.
							processingTimeNumber = processingTimeNumber + priorityMaxStopTime;
							maxTimeNumber = maxTimeNumber + priorityMaxStopTimeoutPeriod;

							for (Series seriesInGroup : seriesInGroupList) {
								seriesList.add(seriesInGroup);
							}
						} else {
							// 仮想マシン名
							NodeInfoEntity nodeInfo = new NodeInfoEntity();
							for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
								if (priorityInfoListSort.get(i).getMachineId()
										.equals(nodeInfoEntity.getMachineId())) {
									nodeInfo = nodeInfoEntity;
									break;
								}
							}
							// A member with a unique in-group order starts after the current total
							// and adds its own stop time and timeout to the two totals.
							series.setName(truncateBytes(nodeInfo.getHostName(), MAX_BYTES_GROUP));
							series.setStart((int) Math.floor(processingTimeNumber + 1));
							processingTimeNumber = processingTimeNumber + Double.parseDouble(priorityInfoListSort.get(i).getStopTime());
							maxTimeNumber = maxTimeNumber + Double.parseDouble(priorityInfoListSort.get(i).getStopTimeoutPeriod());
							series.setEnd((int) Math.ceil(processingTimeNumber));

							// 停止結果に従って色設定
							switch (priorityInfoListSort.get(i).getStopResult()) {
							case STOP_RESULT_SUCCESS:
								series.setColor(COLOR_CODE_SUCCESS);
								break;
							case STOP_RESULT_PAST:
								series.setColor(COLOR_CODE_PAST);
								break;
							case STOP_RESULT_ERROR:
								series.setColor(COLOR_CODE_ERROR);
								break;
							case STOP_RESULT_TIMEOUT:
								series.setColor(COLOR_CODE_TIMEOUT);
								break;
							}
							seriesList.add(series);
						}

						// Only group IDs are compared here, so any row carrying this group ID is
						// charted inside this group whatever its type. When the run ends, i stays
						// on its last row and the outer loop resumes after it.
						if ((i + 1) < priorityInfoListSort.size() && groupId.equals(priorityInfoListSort.get(i + 1).getGroupId())) {
							i++;
						} else {
							break;
						}
					}
					shutdownGantData.setSeries(seriesList);

				}
				break;

			case TYPE_CODE_MANAGING_SOFTWARE:
				// 管理ソフト
				// 管理ソフト名

				NodeInfoEntity nodeInfo = new NodeInfoEntity();
				// A managing-software row takes its name from the node with the same machine ID
				// and adds its own stop time and timeout to the totals.
				for (NodeInfoEntity nodeInfoEntity : nodeInfoList) {
					if (priorityInfo.getMachineId().equals(nodeInfoEntity.getMachineId())) {
						nodeInfo = nodeInfoEntity;
						break;
					}
				}
				shutdownGantData.setName(truncateBytes(nodeInfo.getHostName(), MAX_BYTES_NORMAL));

				seriesList = new ArrayList<Series>();
				series = new Series();

				// 開始（当該優先度に属する時間の中で一番小さなもの）
				series.setStart((int) Math.floor(processingTimeNumber + 1));

				processingTimeNumber = processingTimeNumber + Double.parseDouble(priorityInfo.getStopTime());
				maxTimeNumber = maxTimeNumber + Double.parseDouble(priorityInfo.getStopTimeoutPeriod());

				series.setEnd((int) Math.ceil(processingTimeNumber));

				// 停止結果に従って色設定
				switch (priorityInfo.getStopResult()) {
				case STOP_RESULT_SUCCESS:
					series.setColor(COLOR_CODE_SUCCESS);
					break;
				case STOP_RESULT_PAST:
					series.setColor(COLOR_CODE_PAST);
					break;
				case STOP_RESULT_ERROR:
					series.setColor(COLOR_CODE_ERROR);
					break;
				case STOP_RESULT_TIMEOUT:
					series.setColor(COLOR_CODE_TIMEOUT);
					break;
				}
				seriesList.add(series);
				shutdownGantData.setSeries(seriesList);

				break;

			case TYPE_CODE_SCRIPT:
				// スクリプト
				// スクリプト名

				ScriptInfoEntity scriptInfo = new ScriptInfoEntity();
				// A script row takes its name, and the timeout added to the maximum time, from the
				// script entry with the same script ID rather than from the priority row; its stop
				// time still comes from the priority row.
				for (ScriptInfoEntity scriptInfoEntity : scriptInfoList) {
					if (priorityInfo.getScriptId().equals(scriptInfoEntity.getScriptId())) {
						scriptInfo = scriptInfoEntity;
						break;
					}
				}

				shutdownGantData.setName(truncateBytes(scriptInfo.getScriptName(), MAX_BYTES_NORMAL));

				seriesList = new ArrayList<Series>();
				series = new Series();

				// 開始（当該優先度に属する時間の中で一番小さなもの）
				series.setStart((int) Math.floor(processingTimeNumber + 1));

				processingTimeNumber = processingTimeNumber + Double.parseDouble(priorityInfo.getStopTime());
				maxTimeNumber = maxTimeNumber + Double.parseDouble(scriptInfo.getTimeoutPeriod());

				series.setEnd((int) Math.ceil(processingTimeNumber));

				// 停止結果に従って色設定
				switch (priorityInfo.getStopResult()) {
				case STOP_RESULT_SUCCESS:
					series.setColor(COLOR_CODE_SUCCESS);
					break;
				case STOP_RESULT_PAST:
					series.setColor(COLOR_CODE_PAST);
					break;
				case STOP_RESULT_ERROR:
					series.setColor(COLOR_CODE_ERROR);
					break;
				case STOP_RESULT_TIMEOUT:
					series.setColor(COLOR_CODE_TIMEOUT);
					break;
				}
				seriesList.add(series);
				shutdownGantData.setSeries(seriesList);
				break;

			// The four fixed tasks (HA, DRS, AsyncDR, Nutanix Files) use fixed labels and add
			// their stop time to both totals.
			case TYPE_CODE_HA_INVALID:
				// HA無効化
				shutdownGantData.setName("HA無効化");

				seriesList = new ArrayList<Series>();
				series = new Series();

				// 開始（当該優先度に属する時間の中で一番小さなもの）
				series.setStart((int) Math.floor(processingTimeNumber + 1));

				processingTimeNumber = processingTimeNumber + Double.parseDouble(priorityInfo.getStopTime());
				maxTimeNumber = maxTimeNumber + Double.parseDouble(priorityInfo.getStopTime());

				series.setEnd((int) Math.ceil(processingTimeNumber));

				// 停止結果に従って色設定
				switch (priorityInfo.getStopResult()) {
				case STOP_RESULT_SUCCESS:
					series.setColor(COLOR_CODE_SUCCESS);
					break;
				case STOP_RESULT_PAST:
					series.setColor(COLOR_CODE_PAST);
					break;
				case STOP_RESULT_ERROR:
					series.setColor(COLOR_CODE_ERROR);
					break;
				case STOP_RESULT_TIMEOUT:
					series.setColor(COLOR_CODE_TIMEOUT);
					break;
				}
				seriesList.add(series);
				shutdownGantData.setSeries(seriesList);
				break;

			case TYPE_CODE_DRS_INVALID:
				// DRS無効化
				shutdownGantData.setName("DRS無効化");

				seriesList = new ArrayList<Series>();
				series = new Series();

				// 開始（当該優先度に属する時間の中で一番小さなもの）
				series.setStart((int) Math.floor(processingTimeNumber + 1));

				processingTimeNumber = processingTimeNumber + Double.parseDouble(priorityInfo.getStopTime());
				maxTimeNumber = maxTimeNumber + Double.parseDouble(priorityInfo.getStopTime());

				series.setEnd((int) Math.ceil(processingTimeNumber));

				// 停止結果に従って色設定
				switch (priorityInfo.getStopResult()) {
				case STOP_RESULT_SUCCESS:
					series.setColor(COLOR_CODE_SUCCESS);
					break;
				case STOP_RESULT_PAST:
					series.setColor(COLOR_CODE_PAST);
					break;
				case STOP_RESULT_ERROR:
					series.setColor(COLOR_CODE_ERROR);
					break;
				case STOP_RESULT_TIMEOUT:
					series.setColor(COLOR_CODE_TIMEOUT);
					break;
				}
				seriesList.add(series);
				shutdownGantData.setSeries(seriesList);
				break;

			case TYPE_CODE_ASYNC_DR_SUSPEND:
				// AsyncDRサスペンド
				shutdownGantData.setName("AsyncDRサスペンド");

				seriesList = new ArrayList<Series>();
				series = new Series();

				// 開始（当該優先度に属する時間の中で一番小さなもの）
				series.setStart((int) Math.floor(processingTimeNumber + 1));

				processingTimeNumber = processingTimeNumber + Double.parseDouble(priorityInfo.getStopTime());
				maxTimeNumber = maxTimeNumber + Double.parseDouble(priorityInfo.getStopTime());

				series.setEnd((int) Math.ceil(processingTimeNumber));

				// 停止結果に従って色設定
				switch (priorityInfo.getStopResult()) {
				case STOP_RESULT_SUCCESS:
					series.setColor(COLOR_CODE_SUCCESS);
					break;
				case STOP_RESULT_PAST:
					series.setColor(COLOR_CODE_PAST);
					break;
				case STOP_RESULT_ERROR:
					series.setColor(COLOR_CODE_ERROR);
					break;
				case STOP_RESULT_TIMEOUT:
					series.setColor(COLOR_CODE_TIMEOUT);
					break;
				}
				seriesList.add(series);
				shutdownGantData.setSeries(seriesList);
				break;

			case TYPE_CODE_NUTANIX_FILES_STOP:
				// Nutanix Files停止
				shutdownGantData.setName("NutanixFiles停止");

				seriesList = new ArrayList<Series>();
				series = new Series();

				// 開始（当該優先度に属する時間の中で一番小さなもの）
				series.setStart((int) Math.floor(processingTimeNumber + 1));

				processingTimeNumber = processingTimeNumber + Double.parseDouble(priorityInfo.getStopTime());
				maxTimeNumber = maxTimeNumber + Double.parseDouble(priorityInfo.getStopTime());

				series.setEnd((int) Math.ceil(processingTimeNumber));

				// 停止結果に従って色設定
				switch (priorityInfo.getStopResult()) {
					case STOP_RESULT_SUCCESS:
						series.setColor(COLOR_CODE_SUCCESS);
						break;
					case STOP_RESULT_PAST:
						series.setColor(COLOR_CODE_PAST);
						break;
					case STOP_RESULT_ERROR:
						series.setColor(COLOR_CODE_ERROR);
						break;
					case STOP_RESULT_TIMEOUT:
						series.setColor(COLOR_CODE_TIMEOUT);
						break;
				}
				seriesList.add(series);
				shutdownGantData.setSeries(seriesList);
				break;

			}
			shutdownGantDataList.add(shutdownGantData);

		}

		// 画面に表示するメッセージを出力
		String shutdownMessage = null;
		// Precedence: a node refresh on either flag wins, then a running real shutdown, then a
		// running test, then a completed real shutdown, then a completed test. With none of these
		// the message stays null. Each lookup passes a one-element argument array holding null,
		// and Locale.JAPAN.
		if (SharedInfo.getShutdownRunningInt() == PROCESSING_FLAG_NODE_REFRESH_RUNNING
				|| SharedInfo.getTestShutdownRunningInt() == PROCESSING_FLAG_NODE_REFRESH_RUNNING) {
			shutdownMessage = _messageSource.getMessage(MESSAGE_NODE_REFRESH_RUNNING, new String[1], Locale.JAPAN);

		} else if (SharedInfo.getShutdownRunningInt() == PROCESSING_FLAG_RUNNING) {
			shutdownMessage = _messageSource.getMessage(MESSAGE_SHUTDOWN_RUNNING, new String[1], Locale.JAPAN);

		} else if (SharedInfo.getTestShutdownRunningInt() == PROCESSING_FLAG_RUNNING) {
			shutdownMessage = _messageSource.getMessage(MESSAGE_TEST_SHUTDOWN_RUNNING, new String[1], Locale.JAPAN);

		} else if (SharedInfo.getShutdownRunningInt() == PROCESSING_FLAG_COMPLETE) {
			shutdownMessage = _messageSource.getMessage(MESSAGE_SHUTDOWN_COMPLETE, new String[1], Locale.JAPAN);

		} else if (SharedInfo.getTestShutdownRunningInt() == PROCESSING_FLAG_COMPLETE) {
			shutdownMessage = _messageSource.getMessage(MESSAGE_TEST_SHUTDOWN_COMPLETE, new String[1], Locale.JAPAN);
		}

		//double 小数点切り上げ→int型へ変換
		int processingTimeInteger = (int) Math.ceil(processingTimeNumber);
		// Both totals are rounded up to whole units and then read as minutes, so 125.004 becomes
		// 126 and is shown as "2時間6分".
		int maxTimeInteger = (int) Math.ceil(maxTimeNumber);

		String processingTime = String.valueOf(processingTimeInteger / 60) + "時間" + String.valueOf(processingTimeInteger % 60) + "分";
		String maxTime = String.valueOf(maxTimeInteger / 60) + "時間" + String.valueOf(maxTimeInteger % 60) + "分";

		PriorityRestReturnDto priorityRestReturn = new PriorityRestReturnDto();
		priorityRestReturn.setGanttDataList(shutdownGantDataList);
		priorityRestReturn.setMessage(shutdownMessage);
		priorityRestReturn.setProcessingTime(processingTime);
		priorityRestReturn.setMaxTime(maxTime);
		systemLogger.debug(methodName,"end");
		return priorityRestReturn;
	}

	/**
	 * Shortens text to fit maxBytes width units, counting a character as 1 when its
	 * default-charset encoding is one byte and as 2 otherwise. Once the count passes maxBytes - 2,
	 * it appends "…" and stops, dropping that character. The first character that pushes the count
	 * past maxBytes / 2 is preceded by "<br>". text must be non-null, since toCharArray is called
	 * on it.
	 */
	private String truncateBytes(String text, int maxBytes) {

		// 全角ひらがな 3byte
		// 半角英数字 1byte
		char[] beforeCharList = text.toCharArray();
		int halfBytes = maxBytes / 2;
		int maxDispBytes = maxBytes - 2;
		String roundDown = "";
		int bytesTotal = 0;
		boolean halfFlag = false;
		for (int i = 0; i < beforeCharList.length; i++) {
			// getBytes() uses the platform default charset, so which characters count as
			// half-width depends on it; under UTF-8, ASCII letters and digits are one byte and
			// kana are three.
			int bytes = Character.toString(beforeCharList[i]).getBytes().length;
			if (bytes == 1) {
				// 半角の場合
				bytesTotal = bytesTotal + 1;
			} else {
				// 全角の場合
				bytesTotal = bytesTotal + 2;
			}

			// With maxBytes 40 the limits are 20 and 38. Forty-five ASCII characters give 20
			// characters, "<br>", 18 more and "…". Full-width text gives 10 characters, "<br>", 9
			// more and "…". Text counting 38 or less gets no ellipsis.
			if (bytesTotal > maxDispBytes) {
				roundDown = roundDown + "…";
				break;
			}

			// 改行
			if (!halfFlag && bytesTotal > halfBytes) {
				roundDown = roundDown + "<br>" + beforeCharList[i];
				halfFlag = true;
			} else {
				roundDown = roundDown + beforeCharList[i];
			}
		}

		return roundDown;
	}

}
