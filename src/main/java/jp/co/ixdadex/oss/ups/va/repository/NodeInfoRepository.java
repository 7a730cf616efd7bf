/*
 * Converts NodeInfoEntity objects to and from CSV text with opencsv. The class has no fields, and
 * each call creates its own opencsv reader or writer wrapper. The caller owns and closes the
 * underlying stream.
 */
package jp.co.ixdadex.oss.ups.va.repository;

import com.opencsv.bean.CsvToBean;
import com.opencsv.bean.CsvToBeanBuilder;
import com.opencsv.bean.StatefulBeanToCsv;
import com.opencsv.bean.StatefulBeanToCsvBuilder;
import com.opencsv.exceptions.CsvException;

import java.io.Reader;
import java.io.Writer;
import java.util.List;

import jp.co.ixdadex.oss.ups.va.entity.NodeInfoEntity;

public class NodeInfoRepository {
	
	/**
	 * Writes each bean in the list as a CSV record, following NodeInfoEntity's opencsv column
	 * mapping; bean conversion problems are raised as CsvException subclasses.
	 */
	public void write(Writer writer, List<NodeInfoEntity> beans) throws CsvException {
		
		StatefulBeanToCsv<NodeInfoEntity> beanToCsv  = new StatefulBeanToCsvBuilder<NodeInfoEntity>(writer).build();
		beanToCsv.write(beans);
	}
	
	/**
	 * Parses every remaining record into a new NodeInfoEntity list, using the entity's opencsv
	 * mapping to assign columns to fields.
	 */
	public List<NodeInfoEntity> read(Reader reader) throws CsvException {
		
		CsvToBean<NodeInfoEntity> csvToBean = new CsvToBeanBuilder<NodeInfoEntity>(reader)
                    .withType(NodeInfoEntity.class)
                    .build();
		return csvToBean.parse();
	}

}
