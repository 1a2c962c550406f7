/*
 * Reads and writes rows of a table described by a data-model entity definition, in a database
 * whose connection settings are stored as JSON in a DataSource config. Each call builds a new
 * DriverManagerDataSource and JdbcTemplate from that config, so no connection is kept between
 * calls. storeEntity chooses update or insert by first looking the primary key value up, then
 * reads the stored row back. DataModelMapper turns each row into a JSON object keyed by attribute
 * name, reading each column by its mapped name.
 */
package com.welvaren.service.datamodel;

import com.welvaren.domain.idm.DataSource;
import com.welvaren.model.editor.datamodel.DataModelAttributeRepresentation;
import com.welvaren.model.editor.datamodel.DataModelEntityRepresentation;
import com.welvaren.runtime.activiti.bean.datamodel.AttributeMappingWrapper;
import com.welvaren.service.exception.InternalServerErrorException;
import com.welvaren.util.ISO8601Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.stereotype.Repository;

@Repository
public class DataModelEntityDao {
	
	private static final Logger logger = LoggerFactory.getLogger(DataModelEntityDao.class);

	@Autowired
	protected ObjectMapper objectMapper;
	
	/**
	 * queryForObject expects exactly one row: none raises EmptyResultDataAccessException, which
	 * storeEntity relies on. Only the id is bound as a parameter; the table and column names go
	 * into the SQL text as given.
	 */
	public ObjectNode findOneBy(DataSource dataSource, DataModelEntityRepresentation entityDefinition, String columnName, Object id) {
		JdbcTemplate jdbcTemplate = getJdbcTemplate(dataSource);
		
		ObjectNode valueNode = jdbcTemplate.queryForObject("select * from " + entityDefinition.getTableName() 
				+ " where " + columnName + " = ?", new Object[]{id}, new DataModelMapper(entityDefinition, objectMapper));
		return valueNode;
	}
	
	/**
	 * Same lookup as findOneBy but returns every matching row, or an empty list when none match.
	 */
	public List<ObjectNode> query(DataSource dataSource, DataModelEntityRepresentation entityDefinition, String queryColumnName, Object value) {
		JdbcTemplate jdbcTemplate = getJdbcTemplate(dataSource);
		
		List<ObjectNode> valuesNode = jdbcTemplate.query("select * from " + entityDefinition.getTableName() 
					+ " where " + queryColumnName + " = ?", new Object[]{value}, new DataModelMapper(entityDefinition, objectMapper));
		return valuesNode;
	}
	
	public ObjectNode storeEntity(DataSource dataSource, DataModelEntityRepresentation entityDefinition, List<AttributeMappingWrapper> attributeDefinitionsAndValues) {
		// This one data source is shared by the update template and the insert, while each
		// findOneBy call builds its own.
		DriverManagerDataSource sqlDataSource = getSqlDataSource(dataSource);
		
		JdbcTemplate jdbcTemplate = getJdbcTemplate(sqlDataSource);
		
		Object id = null;
		DataModelAttributeRepresentation primaryKeyAttribute = getPrimaryKeyAttribute(entityDefinition);

		// Check if it has a value, not existing in DB when value is null.
		// Only works if the pk is a single field.
		AttributeMappingWrapper primaryKeyWrapper = null;
		// Only the first attribute flagged as primary key is considered, so the existence check
		// works on a single-column key.
		if (primaryKeyAttribute != null) {
			primaryKeyWrapper = getAttributeMapping(primaryKeyAttribute.getName(), attributeDefinitionsAndValues);
		}
		
		// A missing or null key value means the row is new, so the existence check is skipped and
		// an insert follows.
		if (primaryKeyWrapper != null && primaryKeyWrapper.getValue() != null) {
			// Check if pk already exists
            try {
                // The returned row is discarded; the call only proves the row exists, and its
                // absence lands in the catch below.
                findOneBy(dataSource, entityDefinition, primaryKeyAttribute.getMappedName(), primaryKeyWrapper.getValue());

            	// Pk found, do an update
                id = executeUpdateSqlStatement(entityDefinition, primaryKeyWrapper, attributeDefinitionsAndValues, jdbcTemplate);

            } catch (EmptyResultDataAccessException e) {
                id = executeInsertSqlStatement(entityDefinition, primaryKeyAttribute, attributeDefinitionsAndValues, sqlDataSource);
            }
		} else {
			id = executeInsertSqlStatement(entityDefinition, primaryKeyAttribute, attributeDefinitionsAndValues, sqlDataSource);
		}
        // Reading the row back returns what the database actually holds, including a generated key
        // or column defaults; id is either the supplied key value or the key returned by the
        // insert.
        return findOneBy(dataSource, entityDefinition, primaryKeyAttribute.getMappedName(), id);
	}
	
	/**
	 * Builds "UPDATE t SET a = ?, b = ? WHERE pk = ?" from the wrappers in list order, with values
	 * bound in the same order. Unlike the insert, null values are bound too, so they clear the
	 * column.
	 */
	protected Object executeUpdateSqlStatement(DataModelEntityRepresentation entityDefinition, AttributeMappingWrapper primaryKeyWrapper,
			List<AttributeMappingWrapper> attributeDefinitionsAndValues, JdbcTemplate jdbcTemplate) {
		
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("UPDATE ").append(entityDefinition.getTableName());
		
		boolean firstFieldSet = false;
		List<Object> updateValues = new ArrayList<Object>();
		
		for (AttributeMappingWrapper attributeWrapper : attributeDefinitionsAndValues) {
			if (attributeWrapper.getAttribute().isPrimaryKey()) {
				continue;
			}
			
			// " SET " goes before the first column and ", " before each later one, so a name then
			// age pair gives " SET name = ?, age = ?".
			if (firstFieldSet) {
				sqlBuilder.append(", ");
			} else {
				firstFieldSet = true;
				sqlBuilder.append(" SET ");
			}
			
			sqlBuilder.append(attributeWrapper.getAttribute().getMappedName()).append(" = ?");
			updateValues.add(attributeWrapper.getValue());
		}
		
		sqlBuilder.append(" WHERE ").append(primaryKeyWrapper.getAttribute().getMappedName()).append(" = ?");
		updateValues.add(primaryKeyWrapper.getValue());
		
		jdbcTemplate.update(sqlBuilder.toString(), updateValues.toArray());
        return primaryKeyWrapper.getValue();
	}
	
	protected Object executeInsertSqlStatement(DataModelEntityRepresentation entityDefinition, DataModelAttributeRepresentation primaryKeyAttribute,
			List<AttributeMappingWrapper> attributeDefinitionsAndValues, DriverManagerDataSource dataSource) {
		
		SimpleJdbcInsert simpleJdbcInsert = 
				new SimpleJdbcInsert(dataSource)
					.withTableName(entityDefinition.getTableName());
		
		// A generatedValue of null or true means the database creates the key, so that column is
		// declared as the generated key to read back.
		if (primaryKeyAttribute.getGeneratedValue() == null || primaryKeyAttribute.getGeneratedValue() == true) {
			simpleJdbcInsert.usingGeneratedKeyColumns(primaryKeyAttribute.getMappedName());
		}
		
		Map<String, Object> sqlParameters = new HashMap<String, Object>();
		
		// Loops over the entity's attribute definitions, not over the wrappers, so a wrapper whose
		// attribute is not in the definition is never inserted.
		for (int i=0; i<entityDefinition.getAttributes().size(); i++) {
			DataModelAttributeRepresentation attributeDefinition = entityDefinition.getAttributes().get(i);
			
			// Don't insert pk if generated by the database
			if (!attributeDefinition.isPrimaryKey() 
					|| (primaryKeyAttribute.getGeneratedValue() != null && primaryKeyAttribute.getGeneratedValue() == false)) {
				
				AttributeMappingWrapper attributeValue = getAttributeMapping(attributeDefinition.getName(), attributeDefinitionsAndValues);
				// Attributes with no wrapper or a null value are left out, so the database default
				// applies to those columns.
				if (attributeValue != null && attributeValue.getValue() != null) {
					sqlParameters.put(attributeDefinition.getMappedName(), attributeValue.getValue());
				}
			}
		}

		// With a key supplied by the caller, nothing is generated, so the supplied value from the
		// wrappers is returned.
		if (primaryKeyAttribute.getGeneratedValue() != null && primaryKeyAttribute.getGeneratedValue() == false) {
			simpleJdbcInsert.execute(sqlParameters);

			return getAttributeMapping(primaryKeyAttribute.getName(), attributeDefinitionsAndValues).getValue();
			
		} else {
			return simpleJdbcInsert.executeAndReturnKey(sqlParameters);
		}
	}
	
	/**
	 * Linear search by attribute name that returns the first match, or null when none matches.
	 */
	protected AttributeMappingWrapper getAttributeMapping(String attributeName, List<AttributeMappingWrapper> attributeDefinitionsAndValues) {
        AttributeMappingWrapper foundAttributeMapping = null;
        for (AttributeMappingWrapper attributeMapping : attributeDefinitionsAndValues) {
            if (attributeName.equals(attributeMapping.getAttribute().getName())) {
                foundAttributeMapping = attributeMapping;
                break;
            }
        }
        return foundAttributeMapping;
    }
	
	protected DataModelAttributeRepresentation getPrimaryKeyAttribute(DataModelEntityRepresentation entityDefinition) {
		
		DataModelAttributeRepresentation primaryKeyAttribute = null;
		for (DataModelAttributeRepresentation attribute : entityDefinition.getAttributes()) {
			if (attribute.isPrimaryKey()) {
				primaryKeyAttribute = attribute;
				break;
			}
		}
		
		return primaryKeyAttribute;
	}
	
	/**
	 * Returns null both when the property is absent and when it holds JSON null; any other value
	 * is returned as text.
	 */
	protected String getJsonPropertyValue(String name, JsonNode node) {
		String propValue = null;
		JsonNode propNode = node.get(name);
		if (propNode != null && propNode.isNull() == false) {
			propValue = propNode.asText();
		}
		return propValue;
	}
	
	protected JdbcTemplate getJdbcTemplate(DataSource dataSource) {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(getSqlDataSource(dataSource));
		return jdbcTemplate;
	}
	
	protected JdbcTemplate getJdbcTemplate(DriverManagerDataSource dataSource) {
		return new JdbcTemplate(dataSource);
	}
	
	/**
	 * Reads jdbcUrl, driverClass, username and password from the config JSON, each null when
	 * absent. Any failure, such as unparsable JSON or a driver class that cannot be loaded, is
	 * logged and rethrown as InternalServerErrorException.
	 */
	protected DriverManagerDataSource getSqlDataSource(DataSource dataSource) {
		try {
			JsonNode configNode = objectMapper.readTree(dataSource.getConfig());
			
			String jdbcUrl = getJsonPropertyValue("jdbcUrl", configNode);
			String driverClass = getJsonPropertyValue("driverClass", configNode);
			String username = getJsonPropertyValue("username", configNode);
			String password = getJsonPropertyValue("password", configNode);
		
			DriverManagerDataSource managedDataSource = new DriverManagerDataSource(jdbcUrl, username, password);
			managedDataSource.setDriverClassName(driverClass);
			return managedDataSource;
			
		} catch (Exception e) {
			logger.error("Error retrieving jdbc data source", e);
			throw new InternalServerErrorException("Error retrieving data source");
		}
	}
	
	/**
	 * Produces one JSON object per row with a field for each attribute in the definition. A
	 * non-null value is written as a string, long, double or ISO 8601 date according to the
	 * attribute's type; a value of any other type is left out of the node.
	 */
	protected static class DataModelMapper implements RowMapper<ObjectNode> {
		
		protected DataModelEntityRepresentation entityDefinition;
		protected ObjectMapper objectMapper;
	
		public DataModelMapper(DataModelEntityRepresentation entityDefinition, ObjectMapper objectMapper) {
			this.entityDefinition = entityDefinition;
			this.objectMapper = objectMapper;
		}
	
		@Override
		public ObjectNode mapRow(ResultSet rs, int rowNum) throws SQLException {
			ObjectNode resultNode = objectMapper.createObjectNode();
			for (DataModelAttributeRepresentation attributeDefinition : entityDefinition.getAttributes()) {
				// getObject is read first because getLong and getDouble return 0 for SQL NULL,
				// which would hide a null as zero.
				Object value = rs.getObject(attributeDefinition.getMappedName());
				if (value != null) {
					if (attributeDefinition.isString()) {
						resultNode.put(attributeDefinition.getName(), rs.getString(attributeDefinition.getMappedName()));
					
					} else if(attributeDefinition.isNumber()) {
						resultNode.put(attributeDefinition.getName(), rs.getLong(attributeDefinition.getMappedName()));
					
					} else if(attributeDefinition.isDouble()) {
						resultNode.put(attributeDefinition.getName(), rs.getDouble(attributeDefinition.getMappedName()));
					
					} else if(attributeDefinition.isDate()) {
						resultNode.put(attributeDefinition.getName(), 
								ISO8601Utils.format(rs.getTimestamp(attributeDefinition.getMappedName()), true));
					}
					
				} else {
					resultNode.putNull(attributeDefinition.getName());
				}
			}
			return resultNode;
		}
	}
}
