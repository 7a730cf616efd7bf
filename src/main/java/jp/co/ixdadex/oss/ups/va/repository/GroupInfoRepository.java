/*
 * Converts GroupInfoEntity objects to and from CSV text with opencsv. The class holds no fields,
 * and each call builds its own opencsv object. The caller opens, flushes and closes the Reader or
 * Writer.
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

import jp.co.ixdadex.oss.ups.va.entity.GroupInfoEntity;

public class GroupInfoRepository {
	
	/**
	 * Writes every bean in the list as a CSV record, with columns taken from GroupInfoEntity's
	 * opencsv mapping; bean conversion failures surface as CsvException subclasses.
	 */
	public void write(Writer writer, List<GroupInfoEntity> beans) throws CsvException {
		
		StatefulBeanToCsv<GroupInfoEntity> beanToCsv  = new StatefulBeanToCsvBuilder<GroupInfoEntity>(writer).build();
		beanToCsv.write(beans);
	}
	
	/**
	 * Parses every remaining record from the reader into a new list of GroupInfoEntity, matching
	 * columns to fields through the entity's opencsv mapping.
	 */
	public List<GroupInfoEntity> read(Reader reader) throws CsvException {
		
		CsvToBean<GroupInfoEntity> csvToBean = new CsvToBeanBuilder<GroupInfoEntity>(reader)
		                   .withType(GroupInfoEntity.class)
		                   .build();
		
		return csvToBean.parse();
	}

}
