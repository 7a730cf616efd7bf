/*
 * Converts PriorityInfoEntity objects to and from CSV text with opencsv. The class has no fields,
 * so one instance can be reused for any number of calls. The caller supplies, flushes and closes
 * the Reader or Writer.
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

import jp.co.ixdadex.oss.ups.va.entity.PriorityInfoEntity;

public class PriorityInfoRepository {
	
	/**
	 * Writes the list as CSV, one record per bean, with columns set by PriorityInfoEntity's
	 * opencsv mapping; bean conversion failures arrive as CsvException subclasses.
	 */
	public void write(Writer writer, List<PriorityInfoEntity> beans) throws CsvException {
		
		StatefulBeanToCsv<PriorityInfoEntity> beanToCsv  = new StatefulBeanToCsvBuilder<PriorityInfoEntity>(writer).build();
		beanToCsv.write(beans);
	}
	
	/**
	 * Reads every remaining record into a new PriorityInfoEntity list, using the entity's opencsv
	 * mapping to match columns to fields.
	 */
	public List<PriorityInfoEntity> read(Reader reader) throws CsvException {
		
		CsvToBean<PriorityInfoEntity> csvToBean = new CsvToBeanBuilder<PriorityInfoEntity>(reader)
		                   .withType(PriorityInfoEntity.class)
		                   .build();
		
		return csvToBean.parse();
	}

}
